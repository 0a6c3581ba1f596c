package app.game;

/**
 * Номера состояний позы, по которым Pose выбирает кадры: обычное,
 * верхом (или по таймеру) и сон.
 */
public final class Tile {
	public static final byte KIND_FLOOR = 0;
	public static final byte KIND_OBJECT = 1;
	public static final byte KIND_WALL = 2;
}
