package app.clan;

/**
 * The viewing hero's rights in his own clan, as the member and application screens (ClanMenu,
 * ClanApplyScreen) test them. The clan home reply (4410001, read by ClanMenu2) sets the rights
 * it carries (ClanMenu2 names the kick right canKick and the two rights to take in members canAccept
 * and canInvite); the treasury total and fee come with the home reply and each treasury transfer.
 * A right that no reply sets stays false, so its action stays hidden.
 */
public final class ClanRights {
	public static boolean isLeader;
	public static boolean isOfficer;
	public static boolean canGrantRank;
	public static boolean canWithdraw;
	public static boolean canPromote;
	public static boolean canManageRoles;
	public static boolean isInterrogator;
	public static boolean isTreasurer;
	/** Gold in the clan treasury. */
	public static int treasuryGold;
	/** Per-mille rate of the treasury fee, see ClanMenu's cost of a transfer. */
	public static int treasuryRate;

	private ClanRights() {
	}
}
