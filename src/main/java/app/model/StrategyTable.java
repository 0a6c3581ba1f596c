/*
 * Describes one table of quest records read from a stream and answers which of those records apply
 * to a hero. Records are checked through their own isFreeFor, isEligible and isInRange methods
 * against a QuestManager. collectMatches separately filters the manager's quest list by a map
 * label and index.
 */
package app.model;

import app.game.Hero;
import app.game.TileMap;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class StrategyTable {
    private Quest[] records = null;
    public String name = "";
    public String title = "";
    private String code = "";
    public byte kind = 0; // 0 — проверяется только первая свободная запись, иначе все
    public short size = 54;
    public boolean enabled = false;
    private boolean visible = false;
    public String comment;

    public byte minLevel = 4;
    public byte maxLevel = 4;
    public int revision = 0;

    /**
     * Builds the table straight from the stream. The index argument becomes revision and is not
     * read from the stream.
     */
    public StrategyTable(DataInputStream d, int index) throws IOException {
        readFields(d, index);
    }

    private void readFields(DataInputStream d, int index) throws IOException {
        name = d.readUTF();
        title = d.readUTF();
        code = d.readUTF();
        kind = d.readByte();
        size = d.readShort();
        enabled = d.readBoolean();
        visible = d.readBoolean();
        comment = d.readUTF();

        // The record count is a 16-bit short, followed by that many records parsed in turn.
        records = new Quest[d.readShort()];
        for (int n = 0; n < records.length; n++) {
            records[n] = new Quest(d);
        }

        revision = index;
    }

    public static Vector collectMatches(TileMap tileMap, int mapIndex, QuestManager questManager) {
        Vector matches = new Vector();
        Vector quests = questManager.quests;
        for (int i = 0; i < quests.size(); ++i) {
            RuleSet rule;
            // A rule matches when its header name equals the map's label and its header major
            // equals mapIndex. Every element must be a RuleSet, or the cast throws.
            if ((rule = (RuleSet) quests.elementAt(i)).header.name.equals(tileMap.label) && rule.header.major == mapIndex) {
                matches.addElement(rule);
            }
        }

        return matches;
    }

    public final Vector selectFor(Hero hero, QuestManager questManager) {
        Vector selected = new Vector();
        int index;
        Quest quest;

        // With kind 0 the scan stops at the first free record and returns it only if it is
        // eligible. For records A not free, B free but not eligible, and C free and eligible, the
        // result is empty. Other kinds return every eligible record, free or not.
        if (kind == 0) {
            for (index = 0; index < records.length; ++index) {
                if ((quest = records[index]).isFreeFor(questManager)) {
                    if (quest.isEligible(hero, questManager)) {
                        selected.addElement(quest);
                    }
                    break;
                }
            }
        } else {
            for (index = 0; index < records.length; ++index) {
                if ((quest = records[index]).isEligible(hero, questManager)) {
                    selected.addElement(quest);
                }
            }
        }

        return selected;
    }

    public final int countFor(Hero hero, QuestManager questManager) {
        int count = 0;

        for (int i = 0; i < records.length; ++i) {
            Quest quest = records[i];
            // isInRange is checked first, and isFreeFor is called only when it passes.
            if (quest.isInRange(hero, questManager) && quest.isFreeFor(questManager)) {
                ++count;
            }
        }

        return count;
    }
}
