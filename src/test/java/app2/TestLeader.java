package app2;

/** Test code only: the unit a battle takes for the player's (the own-unit and target marks), which Battle keeps to its package. */
public final class TestLeader {
	public static Unit of(Battle battle) {
		return battle.findLeader();
	}
}
