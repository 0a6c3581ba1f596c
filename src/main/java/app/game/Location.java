package app.game;

/**
 * One learnable skill of the hero. links holds the value the skill adds at each level into the
 * hero's tally slot price (0..19); frames holds, per race, the hero level the skill needs
 * on top of its current level. Values are shown divided by id, followed by the unit sound.
 */
public final class Location {
	public static int count = 0;
	public static Location[] all = new Location[0];

	public String name;
	public String hint;
	public String description;
	public String sound;
	public int id = 1;
	public int[] links = new int[0];
	public int price;
	public int[] frames = new int[0];
}
