/*
 * Carries one clan's display data in public, mutable fields: name, rank, leader name, motto,
 * emblem and member count.
 */
package app.clan;

final class ClanInfo {
    public String clanName;
    public int rank;
    public String leaderName;
    public String motto;
    public String emblem;
    public int memberCount;

    private ClanInfo(String clanName, int rank, String leaderName, String motto, String emblem, int memberCount) {
        this.clanName = clanName;
        this.rank = rank;
        this.leaderName = leaderName;
        this.motto = motto;
        this.emblem = emblem;
        this.memberCount = memberCount;
    }

    /**
     * The six-argument constructor is private, so the rest of the package builds instances through
     * this overload; the byte argument is never read.
     */
    ClanInfo(String clanName, int rank, String leaderName, String motto, String emblem, int memberCount, byte unused) {
        this(clanName, rank, leaderName, motto, emblem, memberCount);
    }
}
