/*
 * Lists the hero's skills from Location.all and spends free skill points raising one. buildItems
 * fills visibleIndices, which maps each shown row to its skill index, so the press and drag
 * handlers need it to have run first. A drag stores the skill in selectedIndex and, if it is not
 * maxed and its level requirement is met, opens confirm dialog 248. On confirmation onItemToggle
 * re-checks points, requirement and cap, sends 1402000 with the skill index, and on 1402001 passes
 * the rest of the reply to EventQueue. formatValue renders a skill's value for a given level from
 * its links table.
 */
package app.clan;

import app.EventQueue;
import app.GameController;
import app.PacketWriter;
import text.ChatStrings;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.game.Location;
import app.game.Player;

import java.util.Vector;

public final class SkillUpgradeMenu extends MenuScreen {
    /**
     * Static, so the dialog handler can read the skill chosen by the last drag from a separate
     * callback.
     */
    private static int selectedIndex = 0;
    /**
     * Sized to Location.count; only the first rows filled by the last buildItems are meaningful.
     */
    private int[] visibleIndices;

    public SkillUpgradeMenu(int id, int parentId, String[] items) {
        super(7, 4, items);
    }

    @Override
    protected final void onPointerPressed(int menuId, int index) {
        switch(menuId) {
            case 7:
                int skill = this.visibleIndices[index];
                // Shows the skill hint with its value at the current level and the free point
                // count.
                this.sendInput(Location.all[skill].hint + formatValue(skill, 0) + "\n\nСвободных баллов: " + Player.defaultInstance.skillPoints);
                return;
            default:
        }
    }

    @Override
    protected final Vector buildItems(int menuId) {
        switch(menuId) {
            case 7:
                Vector items = super.buildItems(menuId);
                this.visibleIndices = new int[Location.count];
                int visibleCount = 0;

                for(int i = 0; i < Location.count; ++i) {
                    // A skill is listed if its requirement for the current race plus its level
                    // fits within the hero's level, or if it has already been learned.
                    if (Location.all[i].frames[Player.defaultInstance.race] + Player.defaultInstance.slotTotals[i] <= Player.defaultInstance.level || Player.defaultInstance.slotTotals[i] > 0) {
                        // A skill at level 2 named Stealth is listed as (2)Stealth.
                        items.addElement("(" + Integer.toString(Player.defaultInstance.slotTotals[i]) + ")" + Location.all[i].name);
                        this.visibleIndices[visibleCount++] = i;
                    }
                }

                return items;
            default:
                // Menu ids other than 7 build no list.
                return null;
        }
    }

    @Override
    protected final void onPointerDragged(int menuId, int index) {
        switch(menuId) {
            case 7:
                selectedIndex = this.visibleIndices[index];
                // links has one value per level, so a skill is maxed once level + 1 reaches its
                // length; with 5 values, level 4 stops here.
                if (Player.defaultInstance.slotTotals[selectedIndex] + 1 >= Location.all[selectedIndex].links.length) {
                    this.showHint("Навык\nмаксимального уровня");
                    return;
                }

                // The requirement here adds slotLevels, not slotTotals; if it is not met the drag
                // falls through and nothing opens.
                if (Location.all[selectedIndex].frames[Player.defaultInstance.race] + Player.defaultInstance.slotLevels[selectedIndex] <= Player.defaultInstance.level) {
                    // The dialog shows the value at the current level (offset 0) and at the next
                    // level (offset 1).
                    this.showList(248, "Свободных баллов: " + Player.defaultInstance.skillPoints + "\n" + Location.all[selectedIndex].hint + formatValue(selectedIndex, 0) + "\n" + Location.all[selectedIndex].description + formatValue(selectedIndex, 1) + "\nИзучить?");
                    return;
                }
            default:
        }
    }

    @Override
    protected final void onItemToggle(int dialogId, boolean confirmed) {
        switch(dialogId) {
            case 248:
                if (confirmed) {
                    // All three checks run, so each failed condition calls showHint, and any
                    // failure blocks the request.
                    boolean canLearn = true;
                    if (Player.defaultInstance.skillPoints <= 0) {
                        this.showHint(ChatStrings.instance.messages[2]);
                        canLearn = false;
                    }

                    if (Location.all[selectedIndex].frames[Player.defaultInstance.race] + Player.defaultInstance.slotLevels[selectedIndex] > Player.defaultInstance.level) {
                        this.showHint(ChatStrings.instance.messages[4]);
                        canLearn = false;
                    }

                    // Same cap as the drag check, written as level + 1 > length - 1.
                    if (Player.defaultInstance.slotTotals[selectedIndex] + 1 > Location.all[selectedIndex].links.length - 1) {
                        this.showHint("Не допускается");
                        canLearn = false;
                    }

                    if (canLearn) {
                        GameController.loadingScreen.show(true);
                        PacketWriter packet = new PacketWriter();

                        try {
                            packet.writeInt(1402000);
                            packet.output.writeInt(selectedIndex);
                            GameController.receive(packet);
                            int response;
                            if ((response = packet.input.readInt()) == 1402001) {
                                // readEvents consumes the rest of the reply; other reply codes are
                                // not read further.
                                EventQueue.instance.readEvents(packet.input);
                            }
                        } catch (Exception e) {
                            // On an exception the list reopens directly and no success hint
                            // appears.
                            e.printStackTrace();
                            GameController.loadingScreen.hide();
                            MenuController.instance.openMenu(7);
                            return;
                        }

                        GameController.loadingScreen.hide();
                        // messages[1] is shown after any reply that threw no exception, whatever
                        // its code.
                        this.showHint(ChatStrings.instance.messages[1]);
                        // The list reopens when points run out or the skill reaches its cap;
                        // otherwise the dialog is shown again with values reread from Player, so
                        // another point can be spent.
                        if (Player.defaultInstance.skillPoints == 0) {
                            MenuController.instance.openMenu(7);
                            return;
                        }

                        if (Player.defaultInstance.slotTotals[selectedIndex] + 1 >= Location.all[selectedIndex].links.length) {
                            MenuController.instance.openMenu(7);
                            return;
                        }

                        this.showList(248, "Свободных баллов: " + Player.defaultInstance.skillPoints + "\n" + Location.all[selectedIndex].hint + formatValue(selectedIndex, 0) + "\n" + Location.all[selectedIndex].description + formatValue(selectedIndex, 1) + "\nИзучить?");
                        return;
                    }
                } else {
                    // Declining returns to the skill list.
                    MenuController.instance.openMenu(7);
                }

            default:
        }
    }

    // Formats the skill value at the current level plus offset as a decimal, using the skill's divisor and unit suffix.
    private static String formatValue(int skill, int levelOffset) {
        // A level past the last links entry yields the max-level text instead of a number, which
        // is how offset 1 reports that no next level exists.
        if (Player.defaultInstance.slotTotals[skill] + levelOffset > Location.all[skill].links.length - 1) {
            return "Навык\nмаксимального уровня";
        }

        Location location = Location.all[skill];
        int level = Player.defaultInstance.slotTotals[skill] + levelOffset;
        int raw = level > location.links.length - 1 ? location.links[location.links.length - 1] : location.links[level];
        // The Location id is the divisor and must not be 0; raw 1505 with id 100 gives whole 15
        // and fraction 5.
        int whole = raw / Location.all[skill].id;
        int fraction = Math.abs(raw % Location.all[skill].id);
        int divisorDigits = 0;
        int fractionDigits = 0;
        String text = String.valueOf(whole);
        // A zero fraction prints only the whole part, so raw 300 with id 100 gives 3.
        if (fraction > 0) {
            int rest = Location.all[skill].id;

            // Counts the divisor's digits after the first: 100 gives 2, the number of decimal
            // places.
            while((rest /= 10) > 0) {
                ++divisorDigits;
            }

            rest = fraction;

            while((rest /= 10) > 0) {
                ++fractionDigits;
            }

            ++fractionDigits;

            // Pads zeros until the fraction fills the divisor's places: fraction 5 has 1 digit
            // against 2, so one 0 is added and 1505 over 100 becomes 15.05.
            for(text = text + "."; fractionDigits < divisorDigits; text = text + "0") {
                ++fractionDigits;
            }

            text = text + fraction;
        }

        // The sound field supplies the suffix in both the whole and the fractional case.
        return text = text + Location.all[skill].sound;
    }
}
