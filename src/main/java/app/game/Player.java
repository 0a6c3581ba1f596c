package app.game;

/** Прежнее имя героя: Player.defaultInstance и Player.readBuff наследуются от Hero. */
public class Player extends Hero {
	/** Почта, привязанная к учётной записи (null — нет). */
	public static String linkedEmail;

	private Player() {
		super(0, 0, 0, 0);
	}
}
