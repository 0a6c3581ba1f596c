package app.model;

/**
 * One entry of the quest and shop lists a quest giver sends (QuestHandler.readQuestList and
 * readShopList): the title and icon shown, the quest it belongs to, the quest reference read as an
 * ItemRef, and the gates of the entry.
 */
public final class QuestItem extends ItemRef {
    public String label = "";
    public String iconKey = "";
    public String questName = "";
    public int minLevel;
    public int minTicks;
    public int category;
    public boolean repeatable;
}
