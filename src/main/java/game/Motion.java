package game;

/**
 * Motion ids of a drawn figure: the column set a Pose takes its frames from.
 */
public final class Motion {
	public static final byte IDLE = 0;
	public static final byte MOVING = 1;
	public static final byte ALT = 2;
}
