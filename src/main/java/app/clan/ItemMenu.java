/*
 * Runs the inventory screens for the default player's items: a 16-slot equipment grid (screen 5),
 * the item list for one category (10), the action menu for one item (11), the training options
 * (97), the look-swap candidates (207) and the yes/no, amount and cost dialogs reached from them.
 * MenuScreen callbacks arrive with a screen or dialog id and are routed by switch, so one instance
 * serves every screen. Static fields carry the chosen category, item index, quantity and mode from
 * one callback to the next, and a later step reads what an earlier one stored. Each server action
 * writes a request code, the item's buffs index and its uid into a PacketWriter, blocks in
 * GameController.receive behind the loading screen, checks the reply code, and then reopens a
 * screen.
 */
package app.clan;

import app.EventQueue;
import app.GameController;
import app.MessageOverlay;
import app.PacketWriter;
import app.anim.Config;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.anim.PendingCleanup;
import app.core.DeferredIntCall;
import app.core.GameUtils;
import app.core.MathUtil;
import app.game.ItemRecord;
import app.game.MobType;
import app.game.Player;
import app.game.Pose;
import text.ChatStrings;

import java.util.Vector;

/**
 * All selection and slot state is static, so every ItemMenu instance shares it. A handler run
 * after a prompt or dialog reads values stored by an earlier handler instead of receiving them as
 * arguments.
 */
public final class ItemMenu extends MenuScreen
{

    // item category shown in each of the 16 slots
    private static int[] slotIndexes = { 0, 3, 6, 1, 7, 4, 2, 8, 9, 8, 12, 8, 13, 11, 5, 10 };
    /**
     * Fallback text for each slot, used when the slot has no item description; onPointerMoved puts
     * the slot's item count in place of its '%'.
     */
    private static String[] itemLabels = ChatStrings.slotHints;
    /**
     * Filled by action 9 of screen 11 with the other items whose lookType matches the selected
     * item's lookGroup. buildItems(207) lists them in this order, so a row index in screen 207 is
     * an index into this vector.
     */
    private static Vector candidateItems = new Vector();
    /**
     * Candidate picked in screen 207. After confirm dialog 208 it is sent as the second item of
     * request 4350000, by its current position in buffs and its uid.
     */
    private static MobType pendingItem = null;
    /**
     * Category chosen from the grid through slotIndexes; buildItems(10) lists only the buffs
     * entries with this category.
     */
    private static int selectedCategory;
    /**
     * Index into Player.defaultInstance.buffs of the item being acted on, set from
     * Config.Session.itemIndexes when a list row is chosen. Only buildItems(11) checks that it is
     * in range; the other handlers index buffs with it directly.
     */
    private static int selectedIndex;
    /**
     * Amount entered in count prompt 124 for a sale or a market listing, or the durability points
     * worked out by handle(4) for a repair. Dialogs 119 and 120 and handle(5) send it.
     */
    private static int quantity;
    /**
     * 0 selects the direct sale path and 6 the market-listing path. Actions 12 and 11 of screen 11
     * set it, and onPointerReleased reads it for prompts 124 and 123.
     */
    private static int actionMode;
    /**
     * Training option 0–7 chosen in screen 97; dialog 238 copies it to feedType.
     */
    private static byte actionType;
    /**
     * One flag per training option. buildItems(97) sets a flag true while the pet's level for that
     * option is below the last index of its value table, and onPointerDragged(97) refuses options
     * whose flag is false.
     */
    private static boolean[] enabledUpgrades = new boolean[8];
    /**
     * This array and the five below are indexed by grid slot (0–15). refreshSlots or loadSlots
     * clears them and fills them again together before calling showItems.
     */
    private static String itemDescriptions[] = new String[16];
    private static String itemNames2[] = new String[16];
    /**
     * Number of player items whose category maps to each slot. A category with several slots adds
     * to every one of them.
     */
    private static int slotCounts[] = new int[16];
    /**
     * Item count shown per slot. Only the first slot of a category counts; the later slots of
     * category 8 are set to -1 once any category-8 item exists.
     */
    private static int firstSlotCounts[] = new int[16];
    /**
     * For an equipped item with hasCommand, the pair {commandId, commandParam}; hovering the slot
     * sends it through sendCommand.
     */
    private static int slotRanges[][] = new int[16][];
    /**
     * Pose built from an equipped item's frames; applied when its slot is hovered.
     */
    private static Pose slotIcons[] = new Pose[16];
    /**
     * Total price entered in prompt 123 for a market listing. The fee checked against gold is
     * sellAmount * retryLimit / 100, and handle(5) sends the price itself.
     */
    private static int sellAmount = 0;
    /**
     * Copy of selectedIndex taken by action 5 of screen 11 before its market prompt, so handle(9)
     * works on the same item when it runs later as a continuation.
     */
    private static int repairIndex;
    /**
     * Copy of selectedIndex taken when sharpen dialog 237 is confirmed; handle(7) sends this
     * index.
     */
    private static int sharpenIndex;
    /**
     * Copy of selectedIndex taken when training dialog 238 is confirmed; handle(8) sends it
     * together with feedType.
     */
    private static int feedIndex;
    /**
     * Training option stored with feedIndex; handle(8) writes it as the first byte of the request.
     */
    private static int feedType;

    /**
     * Delegates with 106, -1 and an empty string, which take no case in the constructor switch, so
     * the labels keep whatever the superclass sets.
     */
    public ItemMenu()
    {
        this(106, -1, "");
    }

    /**
     * The first argument picks the screen. Only screen 11 gets its own labels.
     */
    public ItemMenu(int i, int j, String s)
    {
        super(i, j, s);
        // Screen 97 and every id other than 11 return at once with the superclass's labels.
        switch(i)
        {
        case 97: // 'a'
        default:
            return;

        // Screen 11 gets 13 pipe-separated texts, one for each action index 0–12 that
        // buildItems(11) may mark and onPointerDragged(11) handles. Entry 11 keeps a '$'
        // placeholder that onPointerPressed fills.
        case 11: // '\013'
            labels = GameUtils.splitPipes("\u041D\u0430\u0434\u0435\u0442\u044C \u0432\u044B\u0431\u0440\u0430\u043D\u044B\u0439 \u043F\u0440\u0435\u0434\u043C\u0435\u0442|\u0421\u043D\u044F\u0442\u044C \u0432\u044B\u0431\u0440\u0430\u043D\u044B\u0439 \u043F\u0440\u0435\u0434\u043C\u0435\u0442|\u0418\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C \u0432\u044B\u0431\u0440\u0430\u043D\u043D\u044B\u0439 \u043F\u0440\u0435\u0434\u043C\u0435\u0442 \u043F\u0440\u044F\u043C\u043E\u0439 \u0441\u0435\u0439\u0447\u0430\u0441|\u0423\u043B\u0443\u0447\u0448\u0438\u0442\u044C \u043A\u0430\u0447\u0435\u0441\u0442\u0432\u0430 \u0432\u0435\u0449\u0438 \u0437\u0430 \u0447\u0438\u0441\u0442\u044B\u0439 \u043F\u0440\u0435\u0434\u0435\u043B\u0438\u0439 \u0438\u043B\u0438 \u043A\u0440\u0438\u0441\u0442\u0430\u043B\u043B\u044B|\u0421\u0434\u0435\u043B\u0430\u0442\u044C \u0438\u0437 \u0432\u0435\u0449\u0438 \u043D\u043E\u0432\u0443\u044E \u0432\u0435\u0449\u044C|\u041E\u0442\u043A\u0440\u044B\u0442\u044C|\u041E\u0442\u043A\u0440\u044B\u0442\u044C \u043C\u0430\u043A\u0441\u0438\u043C\u0430\u043B\u044C\u043D\u043E \u0432\u043E\u0437\u043C\u043E\u0436\u043D\u043E\u0435 \u043A\u043E\u043B\u0438\u0447\u0435\u0441\u0442\u0432\u043E \u0440\u0430\u0437? (\u0441\u043A\u043E\u043B\u044C\u043A\u043E \u0445\u0432\u0430\u0442\u0438\u0442 \u043C\u0435\u0441\u0442\u0430 \u0438 \u043A\u043B\u044E\u0447\u0435\u0439)|\u041F\u0440\u0438\u0437\u0432\u0430\u0442\u044C|\u0423\u043B\u0443\u0447\u0448\u0438\u0442\u044C \u0445\u0430\u0440\u0430\u043A\u0442\u0435\u0440\u0438\u0441\u0442\u0438\u043A\u0438 \u043F\u0438\u0442\u043E\u043C\u0446\u0430, \u043E\u0431\u0443\u0447\u0438\u0432 \u0435\u0433\u043E|\u0412\u044B\u0431\u0435\u0440\u0438, \u0447\u0442\u043E\u0431\u044B \u0441\u043C\u0435\u043D\u0438\u0442\u044C \u0432\u043D\u0435\u0448\u043D\u0438\u0439 \u0432\u0438\u0434 \u0434\u0440\u0443\u0433\u043E\u0439 \u0432\u0435\u0449\u0438 \u0442\u0430\u043A\u043E\u0433\u043E \u0436\u0435 \u0442\u0438\u043F\u0430, \u043E\u0431\u0440\u0430\u0437\u0435\u0446 \u0431\u0443\u0434\u0435\u0442 \u0443\u043D\u0438\u0447\u0442\u043E\u0436\u0435\u043D|\u041F\u043E\u0447\u0438\u043D\u0438\u0442\u044C \u0432\u044B\u0431\u0440\u0430\u043D\u043D\u044B\u0439 \u043F\u0440\u0435\u0434\u043C\u0435\u0442|\u041E\u0442\u043F\u0440\u0430\u0432\u044C \u0432\u0435\u0449\u044C \u043D\u0430 \u0440\u044B\u043D\u043E\u043A, \u0437\u0430 $% \u043E\u0442 \u0432\u044B\u0431\u0440\u0430\u043D\u043D\u043E\u0439 \u0446\u0435\u043D\u044B|\u041C\u043E\u043C\u0435\u043D\u0442\u0430\u043B\u044C\u043D\u043E \u043F\u0440\u043E\u0434\u0430\u0442\u044C \u043F\u0440\u0435\u0434\u043C\u0435\u0442 \u0437\u0430 \u0433\u043E\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u0435\u043D\u043D\u0443\u044E \u0446\u0435\u043D\u0443");
            return;
        }
    }

    /**
     * For itemId 10 a grid refresh takes the place of the superclass redraw. buildItems(10) calls
     * showMenu when the chosen category has no items, so an empty category falls back to the grid.
     */
    @Override
    protected final void showMenu()
    {
        if(itemId == 10)
        {
            refreshSlots(false, false);
        } else
        {
            super.showMenu();
        }
    }

    /**
     * Screens 5 and 74 choose their own starting index; every other id goes to the superclass.
     */
    @Override
    protected final int getDefaultIndex(int j)
    {
        switch(j)
        {
        // On the grid, -2 is returned while MessageOverlay's forceRedraw flag is set and 0
        // otherwise. refreshSlots sets the flag when its first argument is true.
        case 5: // '\005'
            if(MessageOverlay.instance.forceRedraw)
                return -2;
            else
                return 0;

        // Screen 74 always starts at 63, passed on as it stands.
        case 74: // 'J'
            return 63;
        }
        return super.getDefaultIndex(j);
    }

    /**
     * Handles presses per screen: action rows show an explanation text, while list and candidate
     * rows hand the item to applyTo so it can update this screen.
     */
    @Override
    protected final void onPointerPressed(int i, int j)
    {
        switch(i)
        {
        case 11: // '\013'
            // Rows 3, 4, 5, 7, 11 and 12 get texts built for the selected item or from
            // GameController percentages. Row 11 puts retryLimit into the '$' of its template, the
            // same fee percent onPointerReleased(123) charges. Row 12 shows jumpLimit, the percent
            // used for the sale price in onPointerReleased(124). Other rows use the superclass
            // behaviour.
            if(j == 3)
            {
                MobType item2 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                // At the level cap a fixed text is shown. Otherwise the template receives the next
                // level, so sharpenLevel 2 shows 3.
                sendInput(item2.sharpenLevel >= item2.maxSharpenLevel ? "\u041F\u0440\u0435\u0434\u0435\u043B\u044C\u043D\u0430\u044F \u0437\u0430\u0442\u043E\u0447\u043A\u0430" : GameUtils.replacePercent("\u0423\u043B\u0443\u0447\u0448\u0438\u0442\u044C \u043F\u0440\u0435\u0434\u043C\u0435\u0442 \u0434\u043E [+%]", String.valueOf(item2.sharpenLevel + 1)));
            } else
            if(j == 4)
            {
                MobType item1 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                sendInput(item1.craftDescription);
            } else
            if(j == 7)
            {
                MobType item = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                sendInput(item.summonDescription);
            } else
            if(j == 5)
            {
                MobType item4 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                sendInput(item4.openDescription);
            } else
            if(j == 11)
                sendInput(GameUtils.replaceCharAll("\u041E\u0442\u043F\u0440\u0430\u0432\u044C \u0432\u0435\u0449\u044C \u043D\u0430 \u0440\u044B\u043D\u043E\u043A, \u0437\u0430 $% \u043E\u0442 \u0432\u044B\u0431\u0440\u0430\u043D\u043D\u043E\u0439 \u0446\u0435\u043D\u044B", '$', new String[] {
                    String.valueOf(GameController.retryLimit)
                }));
            else
            if(j == 12)
                sendInput((new StringBuilder("\u041C\u043E\u043C\u0435\u043D\u0442\u0430\u043B\u044C\u043D\u043E \u043F\u0440\u043E\u0434\u0430\u0442\u044C \u043F\u0440\u0435\u0434\u043C\u0435\u0442 \u0437\u0430 ")).append(GameController.jumpLimit).append("% \u043E\u0442 \u0446\u0435\u043D\u044B").toString());
            else
                super.onPointerPressed(i, j);
            break;

        case 10: // '\n'
            // List rows do not line up with buffs positions: itemIndexes, built by buildItems(10),
            // maps row j to the buffs index, with equipped items first.
            MobType item5 = (MobType)Player.defaultInstance.buffs.elementAt(Config.Session.itemIndexes[j]);
            item5.applyTo(this);
            break;

        case 97: // 'a'
            // Rows in screen 97 are training options 0–7, and the text comes from describeUpgrade
            // for the selected item.
            sendInput(describeUpgrade(j, (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex)));
            break;

        case 207: 
            // Row j of screen 207 is candidateItems element j, because buildItems(207) appends the
            // names in that order.
            MobType item3 = (MobType)candidateItems.elementAt(j);
            item3.applyTo(this);
            break;
        }
    }

    @Override
    protected final void onPointerMoved(int i, int j)
    {
        switch(i)
        {
        case 5: // '\005'
            // A non-null description from the equipped item takes precedence over the generic slot
            // label.
            String s = itemDescriptions[j];
            // slotRanges[j] is set only for an equipped item with hasCommand, so the command is
            // sent only then.
            boolean flag = slotRanges[j] != null;
            int i1 = 0;
            int k1 = 0;
            if(flag)
            {
                i1 = slotRanges[j][0];
                k1 = slotRanges[j][1];
            }
            int k2 = slotCounts[j];
            // With no description, '%' in the slot label becomes the item count: a slot holding 3
            // items of its category shows the label with 3.
            String s3 = s == null ? GameUtils.replaceCharAll(itemLabels[j], '%', new String[] {
                String.valueOf(k2)
            }) : s;
            sendInput(s3);
            if(flag)
                sendCommand(i1, k1);
            // The pose exists only for an equipped item with frames; otherwise the current pose is
            // left alone.
            if(slotIcons[j] != null)
                applyPose(slotIcons[j]);
            break;

        case 74: // 'J'
            // Screen 74 shows the same text as the grid but never sends a command, because
            // loadSlots never fills slotRanges.
            String s1 = itemDescriptions[j];
            int l2 = slotCounts[j];
            String s4 = s1 == null ? GameUtils.replaceCharAll(itemLabels[j], '%', new String[] {
                String.valueOf(l2)
            }) : s1;
            sendInput(s4);
            if(slotIcons[j] != null)
                applyPose(slotIcons[j]);
            break;
        }
    }

    @Override
    protected final void onItemMove(int i, int j)
    {
        switch(i)
        {
        case 5: // '\005'
            // An empty slot does nothing. A slot with items stores its category and opens the
            // list, which buildItems(10) fills from selectedCategory.
            if(slotCounts[j] > 0)
            {
                // For category 8 every one of slots 7, 9 and 11 leads to the same list, since all
                // three map to that category.
                selectedCategory = slotIndexes[j];
                MenuController.instance.openMenu(10);
            }
            break;

        case 74: // 'J'
            break;
        }
    }

    @Override
    protected final void onItemFocus(int i)
    {
        switch(i)
        {
        case 5: // '\005'
            // Opens dialog 121. onItemToggle(121) maps yes to handle(2) and no to handle(1), which
            // only redraws the grid.
            showList(121, "\u041F\u043E\u0447\u0438\u043D\u0438\u0442\u044C \u0432\u0441\u0435 \u043D\u0430\u0434\u0435\u0442\u044B\u0435 \u0432\u0435\u0449\u0438");
            break;

        case 74: // 'J'
            break;
        }
    }

    @Override
    protected final Vector buildItems(int i)
    {
        // The base list comes first. Each case either adds to it, rebuilds it, or returns EMPTY or
        // null.
        Vector vector = super.buildItems(i);
        switch(i)
        {
        case 207: 
            // Names are appended in candidateItems order so that row indexes in screen 207 line up
            // with the vector.
            for(int l = 0; l < candidateItems.size(); l++)
                vector.addElement(((MobType)candidateItems.elementAt(l)).getDisplayName());

            break;

        case 5: // '\005'
            // The grid is drawn by refreshSlots through showItems, so no list entries are
            // returned.
            refreshSlots(false, false);
            return EMPTY;

        case 11: // '\013'
            // selectedIndex can go stale when buffs shrinks after a server reply, so an
            // out-of-range index sends the user back to the category list.
            if(selectedIndex < 0 || selectedIndex >= Player.defaultInstance.buffs.size())
            {
                MenuController.instance.openMenu(10);
                return EMPTY;
            }
            MobType item = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
            // openShop and the addSelection calls below run between two calls to super.buildItems,
            // and the second call's list is the one returned.
            openShop();
            // Index 0 and index 1 are both marked when the category's levelThresholds entry is not
            // positive (except category 8 with a linkedIndex of 0 or more) or the item is not
            // wearable. Otherwise only one is marked: 0 for an equipped item and 1 for an
            // unequipped one.
            if(GameController.levelThresholds[item.category] <= 0 && (item.category != 8 || item.linkedIndex < 0) || !item.wearable)
            {
                addSelection(0);
                addSelection(1);
            } else
            if(item.equipped != 0)
                addSelection(0);
            else
                addSelection(1);
            // Each check below marks the action index whose condition fails, matching the cases of
            // onPointerDragged(11).
            if(!item.usableNow)
                addSelection(2);
            if(item.maxSharpenLevel <= 0)
                addSelection(3);
            // Crafting is marked once the item has any sharpen level, even if craftable is set.
            if(!item.craftable || item.sharpenLevel > 0)
                addSelection(4);
            // openState 0 marks both index 5 and index 6; onPointerDragged uses openState 1 and 3
            // to tell them apart.
            if(item.openState == 0)
            {
                addSelection(5);
                addSelection(6);
            }
            if(!item.pet)
            {
                addSelection(7);
                addSelection(8);
            }
            if(item.lookGroup < 0)
                addSelection(9);
            // Repair is marked when repairPrice is negative, durability is already full, or
            // maxDurability is not positive; the last of these also keeps the repair-cost
            // divisions off a zero divisor when the unmarked path is taken.
            if(item.repairPrice < 0 || item.durability >= item.maxDurability || item.maxDurability <= 0)
                addSelection(10);
            // An unsellable item marks both index 11 and index 12. A sellable one marks only index
            // 11, and only when it is not marketable or is marketLocked.
            if(item.unsellable)
            {
                addSelection(11);
                addSelection(12);
            } else
            if(!item.marketable || item.marketLocked)
                addSelection(11);
            vector = super.buildItems(i);
            break;

        case 10: // '\n'
            // First pass: k counts the equipped items of the category and i1 counts all of them,
            // which sizes itemIndexes and gives the offset for unequipped rows.
            int k = 0;
            int i1 = 0;
            for(int j1 = 0; j1 < Player.defaultInstance.buffs.size(); j1++)
                if(((MobType)Player.defaultInstance.buffs.elementAt(j1)).category == selectedCategory)
                {
                    if(((MobType)Player.defaultInstance.buffs.elementAt(j1)).equipped == 1)
                        k++;
                    i1++;
                }

            // With no items in the category, showMenu (which refreshes the grid when itemId is 10)
            // replaces the list and null is returned.
            if(i1 == 0)
            {
                showMenu();
                return null;
            }
            Config.Session.itemIndexes = new int[i1];
            int k1 = -1;
            int l1 = -1;
            // Second pass: equipped items go to the front and unequipped ones after them. With
            // items at buffs 2 (not equipped), 5 (equipped) and 7 (not equipped), k is 1 and
            // itemIndexes becomes [5, 2, 7].
            for(int i2 = 0; i2 < Player.defaultInstance.buffs.size(); i2++)
            {
                MobType item1 = (MobType)Player.defaultInstance.buffs.elementAt(i2);
                if(item1.category == selectedCategory)
                    if(item1.equipped == 1)
                    {
                        l1++;
                        Config.Session.itemIndexes[l1] = i2;
                        // The two-character prefix marks equipped rows. insertElementAt at l1
                        // keeps the equipped rows in buffs order ahead of all unequipped rows.
                        vector.insertElementAt((new StringBuilder("\u025E\u025F")).append(item1.getDisplayName()).toString(), l1);
                    } else
                    {
                        k1++;
                        // Unequipped rows start after the k equipped ones, so the k1-th unequipped
                        // item goes to index k1 + k.
                        Config.Session.itemIndexes[k1 + k] = i2;
                        vector.addElement(item1.getDisplayName());
                    }
            }

            break;

        case 97: // 'a'
            MobType item2 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
            // Option n is compared with the same table describeUpgrade uses for it: 0 xpTable, 1
            // panelTable, 2 panelTable3, 3 panelTable2, then 4–7 panelTable4–7. A level below
            // length - 1 still has a next step.
            enabledUpgrades = (new boolean[]{
                item2.getTrainLevel((byte)0) < GameController.xpTable.length - 1, item2.getTrainLevel((byte)1) < GameController.panelTable.length - 1, item2.getTrainLevel((byte)2) < GameController.panelTable3.length - 1, item2.getTrainLevel((byte)3) < GameController.panelTable2.length - 1, item2.getTrainLevel((byte)4) < GameController.panelTable4.length - 1, item2.getTrainLevel((byte)5) < GameController.panelTable5.length - 1, item2.getTrainLevel((byte)6) < GameController.panelTable6.length - 1, item2.getTrainLevel((byte)7) < GameController.panelTable7.length - 1
            });
            MobType mType = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
            // Row j2 is taken as training option j2, and the pet's current level is put in
            // parentheses in front of its label.
            for(int j2 = 0; j2 < vector.size(); j2++)
                vector.setElementAt((new StringBuilder("(")).append(mType.getTrainLevel((byte)j2)).append(")").append(vector.elementAt(j2)).toString(), j2);

            break;
        }
        return vector;
    }

    @Override
    protected final void onBack(int i)
    {
        switch(i)
        {
        case 123: // '{'
            // Cancelling the price prompt (123) or the count prompt (124) returns to the action
            // menu of the same item.
            MenuController.instance.openMenu(11);
            break;

        case 124: // '|'
            MenuController.instance.openMenu(11);
            break;
        }
    }

    @Override
    public final void onPointerReleased(int i, int j)
    {
        switch(i)
        {
        case 123: // '{'
            // Only the market path (actionMode 6) gives meaning to this prompt; any other mode
            // returns to the list.
            if(actionMode == 6)
            {
                sellAmount = j;
                // The listing fee is a percent of the entered price: a price of 1000 with
                // retryLimit 5 gives 1000 * 5 / 100 = 50.
                int k = (j * GameController.retryLimit) / 100;
                if(Player.defaultInstance.gold < k)
                {
                    // When gold is short, the cost prompt goes on to handle(5) through
                    // DeferredIntCall(this, 5), or clears up through PendingCleanup.
                    ShopScreen.promptLongCostWithNote(new DeferredIntCall(this, 5), new DeferredIntCall(new PendingCleanup(this), -1), k, "\u041D\u0430\u0434\u043E %needval\u027C\u027D \u0437\u0430 \u043E\u0442\u043F\u0440\u0430\u0432\u043A\u0443 \u043D\u0430 \u0440\u044B\u043D\u043E\u043A.");
                } else
                {
                    handle(5);
                    break;
                }
            } else
            {
                MenuController.instance.openMenu(10);
            }
            break;

        case 124: // '|'
            if(actionMode == 0)
            {
                // Sale path: the entered count is stored and a confirmation text with the sale
                // value is built for dialog 119.
                MobType item1 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                quantity = j;
                String s = "\u041F\u0440\u043E\u0434\u0430\u0442\u044C \u0437\u0430";
                // The coin part is shown when speed is positive or when there is no xp part: 3
                // items with speed 40 and jumpLimit 50 give 3 * 40 * 50 / 100 = 60.
                if(item1.speed > 0 || item1.xp <= 0)
                    s += " " + (quantity * item1.speed * GameController.jumpLimit) / 100 + "\u027C\u027D";
                // The second currency part is count times xp, added only for positive xp.
                if(item1.xp > 0)
                    s += " " + quantity * item1.xp + "\u027E\u027F";
                showList(119, s);
            } else
            if(actionMode == 6)
            {
                quantity = j;
                MobType item = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                // Market path: the base value per item is speed plus gold * maxCost, multiplied by
                // the count in long. Speed 100, gold 2, maxCost 50 and count 2 give (100 + 100) *
                // 2 = 400.
                long l = (item.speed + item.gold * GameController.maxCost) * (long)quantity;
                // The two bounds passed to price prompt 123 are the base value scaled by retryStep
                // and retryDelay percent (400 at 80 percent gives 320). They sit where the count
                // prompt passes 1 and the item count, and the results are cast back to int.
                showAmountPrompt(123, (int)((l * GameController.retryStep) / 100L), (int)((l * GameController.retryDelay) / 100L), "\u027C\u027D", GameUtils.replaceCharAll("\u041F\u043E \u043A\u0430\u043A\u043E\u0439 \u0446\u0435\u043D\u0435? \u0426\u0435\u043D\u0430 \u0443\u043A\u0430\u0437\u044B\u0432\u0430\u0435\u0442\u0441\u044F \u0437\u0430 \u0432\u0441\u0435 \u0432\u0435\u0449\u0438. \u0421\u0442\u043E\u0438\u043C\u043E\u0441\u0442\u044C \u0440\u0430\u0437\u043C\u0435\u0449\u0435\u043D\u0438\u044F \u043D\u0430 \u0440\u044B\u043D\u043A\u0435 $% \u043E\u0442 \u0443\u043A\u0430\u0437\u0430\u043D\u043D\u043E\u0439 \u0446\u0435\u043D\u044B.", '$', new String[] {
                    String.valueOf(GameController.retryLimit)
                }));
            } else
            {
                MenuController.instance.openMenu(10);
            }
            break;
        }
    }

    @Override
    public final void onItemDone(int i, int j)
    {
    }

    @Override
    protected final void onPointerDragged(int i, int j)
    {
        switch(i)
        {
        case 10: // '\n'
            // The row is turned into a buffs index through the map built by buildItems(10), and
            // the result becomes the selection every later step uses.
            selectedIndex = Config.Session.itemIndexes[j];
            MobType item = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
            // An item that is not stable shows a hint and stays in the list instead of opening its
            // actions.
            if(!item.stable)
            {
                showHint("\u0412\u0435\u0449\u044C \u0435\u0449\u0435 \u043D\u0435\u0441\u0442\u0430\u0431\u0438\u043B\u044C\u043D\u0430\n\u0412\u0435\u0440\u043D\u0438\u0441\u044C \u0432 \u0433\u043E\u0440\u043E\u0434");
                break;
            }
            MenuController.instance.openMenu(11);
            break;

        case 11: // '\013'
            MobType item11 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
            switch(j)
            {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
                // Only indexes 0 and 2 need a stable item; index 1 skips that check. The break
                // below leaves only the inner switch, so no request is sent.
                if(j == 0 || j == 2)
                {
                    if(!item11.stable)
                    {
                        showHint("\u0412\u0435\u0449\u044C \u0435\u0449\u0435 \u043D\u0435\u0441\u0442\u0430\u0431\u0438\u043B\u044C\u043D\u0430\n\u0412\u0435\u0440\u043D\u0438\u0441\u044C \u0432 \u0433\u043E\u0440\u043E\u0434");
                        break;
                    }
                }
                // The three actions share one exchange: request code, buffs index and uid, then a
                // blocking receive.
                GameController.loadingScreen.show(true);
                PacketWriter packet1 = new PacketWriter();
                try
                {
                    if(j == 0)
                        packet1.writeInt(4310000);
                    else
                    if(j == 1)
                        packet1.writeInt(4320000);
                    else
                        packet1.writeInt(4332000);
                    packet1.output.writeInt(selectedIndex);
                    packet1.output.writeLong(item11.uid);
                    GameController.receive(packet1);
                    int j2;
                    // Any of the three success codes is accepted, whichever request was sent;
                    // applyResponse then reads the rest of the reply.
                    if((j2 = packet1.input.readInt()) == 4310001 || j2 == 4320001 || j2 == 4332001)
                    {
                        GameController.applyResponse(packet1);
                        if(j == 0)
                            showHint("\u041D\u0430\u0434\u0435\u0442\u043E!");
                        else
                        if(j == 1)
                            showHint("\u0421\u043D\u044F\u0442\u043E!");
                        else
                            showHint("\u0418\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u043D\u043E!");
                    } else
                    if(j == 0)
                        showHint("\u041D\u0435\u043B\u044C\u0437\u044F \u043D\u0430\u0434\u0435\u0442\u044C!");
                    else
                    if(j == 1)
                        showHint("\u041D\u0435\u043B\u044C\u0437\u044F \u0441\u043D\u044F\u0442\u044C!");
                    else
                        showHint("\u041D\u0435\u043B\u044C\u0437\u044F \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C!");
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                // The loading screen is hidden and the list reopened whether the reply succeeded,
                // failed or threw.
                GameController.loadingScreen.hide();
                MenuController.instance.openMenu(10);
                break;

            case 3: // '\003'
                MobType itemSharpen = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                // An item at its sharpen cap gets a hint instead of the confirm dialog.
                if(itemSharpen.sharpenLevel >= itemSharpen.maxSharpenLevel)
                {
                    showHint("\u0414\u043E\u0441\u0442\u0438\u0433\u043D\u0443\u0442 \u043F\u0440\u0435\u0434\u0435\u043B");
                    break;
                }
                // stat bonus in percent after the next sharpening
                int bonus = GameController.clampIndex(GameController.sharpenBonusTable, itemSharpen.sharpenLevel + 1);
                // Confirm dialog 237 shows the cost at the current level (a shopIds count of
                // shopTitle plus a damageTable coin sum) and the success chance from
                // sharpenChanceTable. Each non-zero stat is shown with its value after sharpening,
                // stat * (bonus + 100) / 100 in long: 200 with bonus 10 becomes 220. Secondary
                // values get a '+' when positive.
                showList(237, (new StringBuilder("\u041D\u0443\u0436\u043D\u043E ")).append(GameController.clampIndex(GameController.shopIds, itemSharpen.sharpenLevel)).append(GameController.shopTitle).append(" ").append(GameController.clampIndex(GameController.damageTable, itemSharpen.sharpenLevel)).append("\u027C\u027D\n\u0428\u0430\u043D\u0441 \u0443\u0441\u043F\u0435\u0445\u0430 ").append(GameController.clampIndex(GameController.sharpenChanceTable, itemSharpen.sharpenLevel)).append("%")
                    .append(itemSharpen.primaryStat == 0 ? "" : (new StringBuilder("\n")).append(itemSharpen.primaryStatShown).append("\u0272\u0273 >> ").append(((long)itemSharpen.primaryStat * (bonus + 100)) / 100L).append("\u0272\u0273").toString())
                    .append(itemSharpen.secondaryStat == 0 ? "" : (new StringBuilder("\n")).append(itemSharpen.secondaryStat > 0 ? "+" : "").append(itemSharpen.secondaryStatShown).append("\u028E\u028F >> ").append(itemSharpen.secondaryStat > 0 ? "+" : "").append(((long)itemSharpen.secondaryStat * (bonus + 100)) / 100L).append("\u028E\u028F").toString())
                    .append(itemSharpen.tertiaryStat == 0 ? "" : (new StringBuilder("\n")).append(itemSharpen.tertiaryStatShown).append("\u026E\u026F >> ").append(((long)itemSharpen.tertiaryStat * (bonus + 100)) / 100L).append("\u026E\u026F").toString())
                    .append(itemSharpen.quaternaryStat == 0 ? "" : (new StringBuilder("\n")).append(itemSharpen.quaternaryStatShown).append("\u0270\u0271 >> ").append(((long)itemSharpen.quaternaryStat * (bonus + 100)) / 100L).append("\u0270\u0271").toString())
                    .toString());
                break;

            case 4: // '\004'
                // Crafting checks and prompts live in handle(6) so a coin prompt can continue back
                // into it.
                handle(6);
                break;

            case 5: // '\005'
                MobType itemRepair = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                // The index is saved before the checks so that handle(9), run later as the market
                // prompt's continuation, uses this item.
                repairIndex = selectedIndex;
                if(!itemRepair.stable)
                {
                    showHint("\u0412\u0435\u0449\u044C \u0435\u0449\u0435 \u043D\u0435\u0441\u0442\u0430\u0431\u0438\u043B\u044C\u043D\u0430\n\u0412\u0435\u0440\u043D\u0438\u0441\u044C \u0432 \u0433\u043E\u0440\u043E\u0434");
                    break;
                }
                // openState 3 blocks the action. A value other than 1 means something is still
                // needed: it is offered through the market prompt when openRequirement is set, or
                // a hint is shown instead.
                if(itemRepair.openState == 3)
                {
                    showHint("\u041F\u0440\u043E\u0447\u043D\u043E\u0441\u0442\u044C \u043D\u0430 \u043D\u0443\u043B\u0435");
                    break;
                }
                if(itemRepair.openState != 1)
                {
                    if(itemRepair.openRequirement != null)
                        ShopScreen.promptMarketItem(new DeferredIntCall(this, 9), new DeferredIntCall(new PendingCleanup(this), 0), itemRepair.openRequirement);
                    else
                        showHint("\u041D\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442\r\u0432\u0435\u0449\u0435\u0439!");
                    break;
                }
                handle(9);
                break;

            case 6: // '\006'
                MobType itemR = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                if(!itemR.stable)
                {
                    showHint("\u0412\u0435\u0449\u044C \u0435\u0449\u0435 \u043D\u0435\u0441\u0442\u0430\u0431\u0438\u043B\u044C\u043D\u0430\n\u0412\u0435\u0440\u043D\u0438\u0441\u044C \u0432 \u0433\u043E\u0440\u043E\u0434");
                    break;
                }
                if(itemR.openState == 3)
                {
                    showHint("\u041F\u0440\u043E\u0447\u043D\u043E\u0441\u0442\u044C \u043D\u0430 \u043D\u0443\u043B\u0435");
                    break;
                }
                if(itemR.openState != 1)
                {
                    showHint("\u041D\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442\r\u0432\u0435\u0449\u0435\u0439!");
                    break;
                }
                // The flag records a successful reply whose text is now shown in dialog 117. In
                // that case the list is not reopened here, because onItemOpen(117) does it when
                // the dialog closes.
                boolean flag = false;
                GameController.loadingScreen.show(true);
                PacketWriter packet2 = new PacketWriter();
                try
                {
                    packet2.writeInt(4339000);
                    packet2.output.writeInt(selectedIndex);
                    packet2.output.writeLong(itemR.uid);
                    GameController.receive(packet2);
                    int l2;
                    if((l2 = packet2.input.readInt()) == 4339001)
                    {
                        // On success the reply carries a text for dialog 117. Events are read
                        // after the code and text, whatever the result.
                        String s2 = packet2.input.readUTF();
                        showText(117, s2);
                        flag = true;
                    } else
                    {
                        showHint("\u041D\u0435\u0443\u0434\u0430\u0447\u0430");
                    }
                    EventQueue.instance.readEvents(packet2.input);
                }
                catch(Exception exception1)
                {
                    exception1.printStackTrace();
                }
                GameController.loadingScreen.hide();
                if(!flag)
                    MenuController.instance.openMenu(10);
                break;

            case 12: // '\f'
                MobType item15 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                if(!item15.stable)
                {
                    showHint("\u0412\u0435\u0449\u044C \u0435\u0449\u0435 \u043D\u0435\u0441\u0442\u0430\u0431\u0438\u043B\u044C\u043D\u0430\n\u0412\u0435\u0440\u043D\u0438\u0441\u044C \u0432 \u0433\u043E\u0440\u043E\u0434");
                    break;
                }
                if(item15.unsellable)
                {
                    showHint("\u0412\u0435\u0449\u044C \u043D\u0435\u043B\u044C\u0437\u044F \u0441\u0431\u044B\u0442\u044C");
                    break;
                }
                // Direct sale. A single item skips the count prompt by calling the prompt handler
                // with 1, which builds the confirm text right away.
                actionMode = 0;
                if(item15.count == 1)
                {
                    onPointerReleased(124, 1);
                } else
                {
                    showAmountPrompt(124, 1, item15.count, "", "\u0421\u043A\u043E\u043B\u044C\u043A\u043E \u0448\u0442\u0443\u043A \u043F\u0440\u043E\u0434\u0430\u0442\u044C?");
                }
                break;

            case 11: // '\013'
                MobType item14 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                if(!item14.stable)
                {
                    showHint("\u0412\u0435\u0449\u044C \u0435\u0449\u0435 \u043D\u0435\u0441\u0442\u0430\u0431\u0438\u043B\u044C\u043D\u0430\n\u0412\u0435\u0440\u043D\u0438\u0441\u044C \u0432 \u0433\u043E\u0440\u043E\u0434");
                    break;
                }
                if(item14.unsellable)
                {
                    showHint("\u0412\u0435\u0449\u044C \u043D\u0435\u043B\u044C\u0437\u044F \u0441\u0431\u044B\u0442\u044C");
                    break;
                }
                // Market listing follows the same count step, but mode 6 leads
                // onPointerReleased(124) to the price prompt.
                actionMode = 6;
                if(item14.count == 1)
                {
                    onPointerReleased(124, 1);
                } else
                {
                    showAmountPrompt(124, 1, item14.count, "", "\u0421\u043A\u043E\u043B\u044C\u043A\u043E \u0448\u0442\u0443\u043A \u043F\u0440\u043E\u0434\u0430\u0442\u044C?");
                }
                break;

            case 7: // '\007'
                MobType item13 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                if(!item13.stable)
                {
                    showHint("\u0412\u0435\u0449\u044C \u0435\u0449\u0435 \u043D\u0435\u0441\u0442\u0430\u0431\u0438\u043B\u044C\u043D\u0430\n\u0412\u0435\u0440\u043D\u0438\u0441\u044C \u0432 \u0433\u043E\u0440\u043E\u0434");
                    break;
                }
                // Index 7 needs positive durability on top of stability.
                if(item13.durability <= 0)
                {
                    showHint("\u041F\u0440\u043E\u0447\u043D\u043E\u0441\u0442\u044C \u043D\u0430 \u043D\u0443\u043B\u0435");
                    break;
                }
                GameController.loadingScreen.show(true);
                PacketWriter packet = new PacketWriter();
                try
                {
                    packet.writeInt(4337000);
                    packet.output.writeInt(selectedIndex);
                    packet.output.writeLong(item13.uid);
                    GameController.receive(packet);
                    int k2;
                    if((k2 = packet.input.readInt()) == 4337001)
                        showHint("\u041F\u0440\u0438\u0437\u044B\u0432 \u0443\u0434\u0430\u0447\u0435\u043D");
                    else
                        showHint("\u041F\u0440\u0438\u0437\u044B\u0432 \u043D\u0435\u0443\u0434\u0430\u0447\u0435\u043D");
                    EventQueue.instance.readEvents(packet.input);
                }
                catch(Exception exception3)
                {
                    exception3.printStackTrace();
                }
                GameController.loadingScreen.hide();
                MenuController.instance.openMenu(10);
                break;

            case 10: // '\n'
                // Mode 0 is set here, although the repair steps that follow do not read
                // actionMode.
                actionMode = 0;
                MobType item12 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                // The price of one durability point is rounded up. With repairPrice 100 and
                // maxDurability 30 it is 4. If gold cannot cover even one point, the prompt
                // offers the full cost: ceilDiv(100*20, 30) = 67 for durability 10. Otherwise
                // action 4 works out the partial amount.
                if(Player.defaultInstance.gold < MathUtil.ceilDiv(item12.repairPrice, item12.maxDurability))
                    ShopScreen.promptLongCostFull(new DeferredIntCall(this, 4), new DeferredIntCall(new PendingCleanup(this), -1), MathUtil.ceilDiv(item12.repairPrice, item12.maxDurability), MathUtil.ceilDiv(item12.repairPrice * (item12.maxDurability - item12.durability), item12.maxDurability), null, null, null);
                else
                    handle(4);
                break;

            case 9: // '\t'
                MobType item9 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                // This action checks usable, not the usableNow flag that buildItems(11) uses for
                // index 2.
                if(!item9.usable)
                {
                    showHint("\u041D\u0435\u043B\u044C\u0437\u044F \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C!");
                    break;
                }
                candidateItems.removeAllElements();
                for(int j1 = 0; j1 < Player.defaultInstance.buffs.size(); j1++)
                {
                    MobType item8 = (MobType)Player.defaultInstance.buffs.elementAt(j1);
                    // A candidate must have a non-negative lookType equal to the selected item's
                    // lookGroup and must not be the selected item.
                    if(item8.lookType != item9.lookGroup || item8.lookType < 0 || j1 == selectedIndex)
                        continue;
                    candidateItems.addElement(item8);
                }

                if(candidateItems.size() <= 0)
                {
                    showHint("\u041D\u0435\u0442 \u043F\u043E\u0434\u0445\u043E\u0434\u044F\u0449\u0438\u0445 \u0432\u0435\u0449\u0435\u0439");
                    break;
                }
                // The candidates are listed by buildItems(207) and picked through
                // onPointerDragged(207).
                MenuController.instance.openMenu(207);
                break;

            case 8: // '\b'
                MenuController.instance.openMenu(97);
                break;
            }
            break;

        case 97: // 'a'
            // Options at their last table step show a hint. Others store the option and open
            // confirm dialog 238 with the same description as on hover.
            if(enabledUpgrades[j])
            {
                actionType = (byte)j;
                showList(238, describeUpgrade(actionType, (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex)));
            } else
            {
                showHint("\u0414\u043E\u0441\u0442\u0438\u0433\u043D\u0443\u0442 \u043F\u0440\u0435\u0434\u0435\u043B");
            }
            break;

        case 207: 
            // The chosen candidate is kept for request 4350000. The confirm text fills its two '%'
            // marks with the candidate's full name first and the selected item's second.
            pendingItem = (MobType)candidateItems.elementAt(j);
            MobType item10 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
            showList(208, GameUtils.replaceCharAll("\u0423\u0432\u0435\u0440\u0435\u043D \u0447\u0442\u043E \u0445\u043E\u0447\u0435\u0448\u044C, \u0447\u0442\u043E\u0431\u044B % \u0441\u0442\u0430\u043B \u0432\u044B\u0433\u043B\u044F\u0434\u0435\u0442\u044C \u043A\u0430\u043A %?\n\u041E\u0431\u0440\u0430\u0437\u0435\u0446 \u0431\u0443\u0434\u0435\u0442 \u0443\u043D\u0438\u0447\u0442\u043E\u0436\u0435\u043D", '%', new String[] {
                pendingItem.getFullName(), item10.getFullName()
            }));
            break;
        }
    }

    private static String describeUpgrade(int i, MobType item)
    {
        // The title s, the level j and the detail text s1 start empty or 0, so an option outside
        // 0–7 gives a cost line for level 0 with no title or detail.
        String s = "";
        int j = 0;
        String s1 = "";
        // Each option reads the current value at the pet's level and the next value at level + 1
        // from its own table. At the last index the fixed maximum text replaces the next value.
        switch(i)
        {
        case 0: // '\0'
            s = GameController.panelTitle;
            j = item.getTrainLevel((byte)0);
            String s3 = GameUtils.replaceCharAll("\u0421\u0435\u0439\u0447\u0430\u0441 \u0431\u0435\u0433 \u043F\u0438\u0442\u043E\u043C\u0446\u0430 \u0443\u0432\u0435\u043B\u0438\u0447\u0435\u043D \u043D\u0430 $%\n", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.xpTable, j))
            });
            // At level 2 of a 5-entry xpTable, entry 2 is the current value and entry 3 the next;
            // at level 4 the maximum text is used.
            String s6 = j >= GameController.xpTable.length - 1 ? "\u041C\u0430\u043A\u0441\u0438\u043C\u0430\u043B\u044C\u043D\u043E." : GameUtils.replaceCharAll("\u041F\u043E\u0441\u043B\u0435 \u043E\u0431\u0443\u0447\u0435\u043D\u0438\u044F \u0431\u0435\u0433 \u0441\u0442\u0430\u043D\u0435\u0442 \u0431\u043E\u043B\u044C\u0448\u0435 \u043D\u0430 $%", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.xpTable, j + 1))
            });
            s1 = (new StringBuilder(String.valueOf(s3))).append(s6).toString();
            break;

        case 1: // '\001'
            s = GameController.panelTitle2;
            j = item.getTrainLevel((byte)1);
            String s4 = GameUtils.replaceCharAll("\u0421\u0435\u0439\u0447\u0430\u0441 \u043F\u0440\u0438\u0442\u044F\u0433\u0438\u0432\u0430\u043D\u0438\u0435 \u043F\u0438\u0442\u043E\u043C\u0446\u0430 $\n", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.panelTable, j))
            });
            String s7 = j >= GameController.panelTable.length - 1 ? "\u041C\u0430\u043A\u0441\u0438\u043C\u0430\u043B\u044C\u043D\u043E." : GameUtils.replaceCharAll("\u041F\u043E\u0441\u043B\u0435 \u043E\u0431\u0443\u0447\u0435\u043D\u0438\u044F \u043F\u0440\u0438\u0442\u044F\u0433\u0438\u0432\u0430\u043D\u0438\u0435 \u0441\u0442\u0430\u043D\u0435\u0442 \u0440\u0430\u0432\u043D\u043E $", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.panelTable, j + 1))
            });
            s1 = (new StringBuilder(String.valueOf(s4))).append(s7).toString();
            break;

        case 2: // '\002'
            s = GameController.panelTitle3;
            j = item.getTrainLevel((byte)2);
            String s5 = GameUtils.replaceCharAll("\u0421\u0435\u0439\u0447\u0430\u0441 \u043E\u0442\u0434\u0430\u0447\u0430 \u043F\u0438\u0442\u043E\u043C\u0446\u0430 $%\n", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.panelTable3, j))
            });
            String s8 = j >= GameController.panelTable3.length - 1 ? "\u041C\u0430\u043A\u0441\u0438\u043C\u0430\u043B\u044C\u043D\u043E." : GameUtils.replaceCharAll("\u041F\u043E\u0441\u043B\u0435 \u043E\u0431\u0443\u0447\u0435\u043D\u0438\u044F \u043E\u0442\u0434\u0430\u0447\u0430 \u0441\u0442\u0430\u043D\u0435\u0442 $%", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.panelTable3, j + 1))
            });
            s1 = (new StringBuilder(String.valueOf(s5))).append(s8).toString();
            break;

        case 3: // '\003'
            s = GameController.panelTitle4;
            j = item.getTrainLevel((byte)3);
            String s9 = GameUtils.replaceCharAll("\u0421\u0435\u0439\u0447\u0430\u0441 \u0443\u0441\u0438\u043B\u0435\u043D\u0438\u0435 \u043E\u0442 \u0441\u043E\u044E\u0437\u043D\u0438\u043A\u043E\u0432 \u0443 \u043F\u0438\u0442\u043E\u043C\u0446\u0430 $%\n", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.panelTable2, j))
            });
            String s10 = j >= GameController.panelTable2.length - 1 ? "\u041C\u0430\u043A\u0441\u0438\u043C\u0430\u043B\u044C\u043D\u043E." : GameUtils.replaceCharAll("\u041F\u043E\u0441\u043B\u0435 \u043E\u0431\u0443\u0447\u0435\u043D\u0438\u044F \u0443\u0441\u0438\u043B\u0435\u043D\u0438\u0435 \u043E\u0442 \u0441\u043E\u044E\u0437\u043D\u0438\u043A\u043E\u0432 \u0441\u0442\u0430\u043D\u0435\u0442 $%", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.panelTable2, j + 1))
            });
            s1 = (new StringBuilder(String.valueOf(s9))).append(s10).toString();
            break;

        case 4: // '\004'
            s = GameController.panelTitle5;
            j = item.getTrainLevel((byte)4);
            // Option 4's table holds values that formatSeconds turns into a seconds text with 1000
            // as its second argument; the other options print the raw integer.
            String s11 = GameUtils.replaceCharAll("\u0421\u0435\u0439\u0447\u0430\u0441 \u043F\u0438\u0442\u043E\u043C\u0435\u0446 \u0437\u0430\u043C\u043E\u0440\u0430\u0436\u0438\u0432\u0430\u0435\u0442 \u043D\u0430 $ \u0441\n", '$', new String[] {
                GameUtils.formatSeconds(GameController.clampIndex(GameController.panelTable4, j), 1000)
            });
            String s12 = j >= GameController.panelTable4.length - 1 ? "\u041C\u0430\u043A\u0441\u0438\u043C\u0430\u043B\u044C\u043D\u043E." : GameUtils.replaceCharAll("\u041F\u043E\u0441\u043B\u0435 \u043E\u0431\u0443\u0447\u0435\u043D\u0438\u044F \u043F\u0438\u0442\u043E\u043C\u0435\u0446 \u0441\u0442\u0430\u043D\u0435\u0442 \u0437\u0430\u043C\u043E\u0440\u0430\u0436\u0438\u0432\u0430\u0442\u044C \u043D\u0430 $ \u0441", '$', new String[] {
                GameUtils.formatSeconds(GameController.clampIndex(GameController.panelTable4, j + 1), 1000)
            });
            s1 = (new StringBuilder(String.valueOf(s11))).append(s12).toString();
            break;

        case 5: // '\005'
            s = GameController.panelTitle6;
            j = item.getTrainLevel((byte)5);
            String s13 = GameUtils.replaceCharAll("\u0421\u0435\u0439\u0447\u0430\u0441 \u043F\u043E\u0434\u0436\u043E\u0433 \u043F\u0438\u0442\u043E\u043C\u0446\u0430 $% \u043E\u0442 \u0441\u0438\u043B\u044B \u0443\u0434\u0430\u0440\u0430\n", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.panelTable5, j))
            });
            String s14 = j >= GameController.panelTable5.length - 1 ? "\u041C\u0430\u043A\u0441\u0438\u043C\u0430\u043B\u044C\u043D\u043E." : GameUtils.replaceCharAll("\u041F\u043E\u0441\u043B\u0435 \u043E\u0431\u0443\u0447\u0435\u043D\u0438\u044F \u043F\u043E\u0434\u0436\u043E\u0433 \u0441\u0442\u0430\u043D\u0435\u0442 $% \u043E\u0442 \u0441\u0438\u043B\u044B \u0443\u0434\u0430\u0440\u0430 \u043F\u0438\u0442\u043E\u043C\u0446\u0430", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.panelTable5, j + 1))
            });
            s1 = (new StringBuilder(String.valueOf(s13))).append(s14).toString();
            break;

        case 6: // '\006'
            s = GameController.panelTitle7;
            j = item.getTrainLevel((byte)6);
            String s15 = GameUtils.replaceCharAll("\u0421\u0435\u0439\u0447\u0430\u0441 \u0434\u0430\u043B\u044C\u043D\u043E\u0441\u0442\u044C \u0443\u0434\u0430\u0440\u0430 \u043F\u0438\u0442\u043E\u043C\u0446\u0430 \u0443\u0432\u0435\u043B\u0438\u0447\u0435\u043D\u0430 \u043D\u0430 $%\n", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.panelTable6, j))
            });
            String s16 = j >= GameController.panelTable6.length - 1 ? "\u041C\u0430\u043A\u0441\u0438\u043C\u0430\u043B\u044C\u043D\u043E." : GameUtils.replaceCharAll("\u041F\u043E\u0441\u043B\u0435 \u043E\u0431\u0443\u0447\u0435\u043D\u0438\u044F \u0434\u0430\u043B\u044C\u043D\u043E\u0441\u0442\u044C \u0443\u0434\u0430\u0440\u0430 \u0441\u0442\u0430\u043D\u0435\u0442 \u0431\u043E\u043B\u044C\u0448\u0435 \u043D\u0430 $%", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.panelTable6, j + 1))
            });
            s1 = (new StringBuilder(String.valueOf(s15))).append(s16).toString();
            break;

        case 7: // '\007'
            s = GameController.panelTitle8;
            j = item.getTrainLevel((byte)7);
            String s17 = GameUtils.replaceCharAll("\u0421\u0435\u0439\u0447\u0430\u0441 \u0437\u0434\u043E\u0440\u043E\u0432\u044C\u0435 \u043F\u0438\u0442\u043E\u043C\u0446\u0430 \u0443\u0432\u0435\u043B\u0438\u0447\u0435\u043D\u043E \u043D\u0430 $%\n", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.panelTable7, j))
            });
            String s18 = j >= GameController.panelTable7.length - 1 ? "\u041C\u0430\u043A\u0441\u0438\u043C\u0430\u043B\u044C\u043D\u043E." : GameUtils.replaceCharAll("\u041F\u043E\u0441\u043B\u0435 \u043E\u0431\u0443\u0447\u0435\u043D\u0438\u044F \u0437\u0434\u043E\u0440\u043E\u0432\u044C\u0435 \u0441\u0442\u0430\u043D\u0435\u0442 \u0431\u043E\u043B\u044C\u0448\u0435 \u043D\u0430 $%", '$', new String[] {
                Integer.toString(GameController.clampIndex(GameController.panelTable7, j + 1))
            });
            s1 = (new StringBuilder(String.valueOf(s17))).append(s18).toString();
            break;
        }
        // Every option shares the cost line: manaTable[j] of the titled item, capTable[j] coins,
        // and staminaTable[j] percent chance, all at the current level.
        return (new StringBuilder("\u041D\u0443\u0436\u043D\u043E ")).append(GameController.clampIndex(GameController.manaTable, j)).append(s).append(" ").append(GameController.clampIndex(GameController.capTable, j)).append("\u027C\u027D\n").append("\u0428\u0430\u043D\u0441 \u0443\u0441\u043F\u0435\u0445\u0430 ").append(GameController.clampIndex(GameController.staminaTable, j)).append("%\n").append(s1).toString();
    }

    @Override
    public final void onItemOpen(int i)
    {
        switch(i)
        {
        // Dialog 117 shows the text from reply 4339001; closing it returns to the list.
        case 117: 
            MenuController.instance.openMenu(10);
            break;
        }
    }

    @Override
    protected final void onItemToggle(int i, boolean flag)
    {
        // The selection is read once here, and dialogs 119 and 120 send this copy.
        int j = ItemMenu.selectedIndex;
        switch(i)
        {
        // Yes goes to handle(2); no goes to handle(1), which only refreshes the grid.
        case 121: 
            if(flag)
                handle(2);
            else
                handle(1);
            break;

        case 118: 
            // Confirming dialog 118 (from handle(6)) sends request 4335000 for the selected item.
            // On success the returned string is shown after a '+'; events are read whatever the
            // result.
            if(flag)
            {
                GameController.loadingScreen.show(true);
                PacketWriter packet2 = new PacketWriter();
                MobType item6 = (MobType)Player.defaultInstance.buffs.elementAt(ItemMenu.selectedIndex);
                try
                {
                    packet2.writeInt(4335000);
                    packet2.output.writeInt(ItemMenu.selectedIndex);
                    packet2.output.writeLong(item6.uid);
                    GameController.receive(packet2);
                    int k2;
                    if((k2 = packet2.input.readInt()) == 4335001)
                    {
                        String s = packet2.input.readUTF();
                        showHint((new StringBuilder("+")).append(s).toString());
                    } else
                    {
                        showHint("\u041D\u0435\u0443\u0434\u0430\u0447\u0430");
                    }
                    EventQueue.instance.readEvents(packet2.input);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                GameController.loadingScreen.hide();
                // After a confirmed request the list reopens, while declining goes back to the
                // action menu.
                MenuController.instance.openMenu(10);
            } else
            {
                MenuController.instance.openMenu(11);
            }
            break;

        // Dialog 119 confirms a direct sale of quantity items. Events are read only on success,
        // and the list reopens whether the user confirmed or not.
        case 119: 
            if(flag)
            {
                GameController.loadingScreen.show(true);
                PacketWriter packet = new PacketWriter();
                MobType item4 = (MobType)Player.defaultInstance.buffs.elementAt(j);
                try
                {
                    packet.writeInt(4330000);
                    packet.output.writeInt(j);
                    packet.output.writeLong(item4.uid);
                    packet.output.writeInt(quantity);
                    GameController.receive(packet);
                    int i3;
                    // A reply other than 4330001 leaves its remaining data unread.
                    if((i3 = packet.input.readInt()) == 4330001)
                    {
                        EventQueue.instance.readEvents(packet.input);
                        showHint("\u041F\u0440\u043E\u0434\u0430\u043D\u043E!");
                    } else
                    {
                        showHint("\u041D\u0435 \u043F\u0440\u043E\u0434\u0430\u043D\u043E!");
                    }
                }
                catch(Exception exception1)
                {
                    exception1.printStackTrace();
                }
                GameController.loadingScreen.hide();
            }
            // This runs after the yes branch too, so both answers end on the category list.
            MenuController.instance.openMenu(10);
            break;

        case 120: 
            if(flag)
            {
                GameController.loadingScreen.show(true);
                PacketWriter packet1 = new PacketWriter();
                MobType item5 = (MobType)Player.defaultInstance.buffs.elementAt(j);
                try
                {
                    // Dialog 120 confirms a repair of quantity durability points, with quantity
                    // set by handle(4).
                    packet1.writeInt(4331000);
                    packet1.output.writeInt(j);
                    packet1.output.writeLong(item5.uid);
                    packet1.output.writeInt(quantity);
                    GameController.receive(packet1);
                    int j2;
                    if((j2 = packet1.input.readInt()) == 4331001)
                    {
                        EventQueue.instance.readEvents(packet1.input);
                        showHint("\u041E\u0442\u0440\u0435\u043C\u043E\u043D\u0442\u0438\u0440\u043E\u0432\u0430\u043D\u043E!");
                    } else
                    {
                        showHint("\u041D\u0435 \u043E\u0442\u0440\u0435\u043C\u043E\u043D\u0442\u0438\u0440\u043E\u0432\u0430\u043D\u043E!");
                    }
                }
                catch(Exception exception2)
                {
                    exception2.printStackTrace();
                }
                GameController.loadingScreen.hide();
            }
            MenuController.instance.openMenu(10);
            break;

        case 238: 
            if(flag)
            {
                MobType item = (MobType)Player.defaultInstance.buffs.elementAt(ItemMenu.selectedIndex);
                // The index and option are saved so handle(8), whether called now or as a prompt
                // continuation, trains the item chosen here.
                feedIndex = ItemMenu.selectedIndex;
                feedType = actionType;
                boolean flag1 = false;
                int l = 0;
                int i1 = 0;
                String s1 = "";
                boolean flag2 = false;
                // Each option fills in its paid flag, its level, the item id and title for a
                // non-paid cost, and a visibility flag for the market prompt. Options 2 and 3 take
                // panelWidth4/panelVisible4 and panelWidth3/panelVisible3 respectively.
                switch(actionType)
                {
                case 0: // '\0'
                    flag1 = item.runPaid;
                    l = item.getTrainLevel((byte)0);
                    i1 = GameController.panelWidth;
                    s1 = GameController.panelTitle;
                    flag2 = GameController.panelVisible;
                    break;

                case 1: // '\001'
                    flag1 = item.pullPaid;
                    l = item.getTrainLevel((byte)1);
                    i1 = GameController.panelWidth2;
                    s1 = GameController.panelTitle2;
                    flag2 = GameController.panelVisible2;
                    break;

                case 2: // '\002'
                    flag1 = item.knockbackPaid;
                    l = item.getTrainLevel((byte)2);
                    i1 = GameController.panelWidth4;
                    s1 = GameController.panelTitle3;
                    flag2 = GameController.panelVisible4;
                    break;

                case 3: // '\003'
                    flag1 = item.allyBoostPaid;
                    l = item.getTrainLevel((byte)3);
                    i1 = GameController.panelWidth3;
                    s1 = GameController.panelTitle4;
                    flag2 = GameController.panelVisible3;
                    break;

                case 4: // '\004'
                    flag1 = item.freezePaid;
                    l = item.getTrainLevel((byte)4);
                    i1 = GameController.panelWidth5;
                    s1 = GameController.panelTitle5;
                    flag2 = GameController.panelVisible5;
                    break;

                case 5: // '\005'
                    flag1 = item.burnPaid;
                    l = item.getTrainLevel((byte)5);
                    i1 = GameController.panelWidth6;
                    s1 = GameController.panelTitle6;
                    flag2 = GameController.panelVisible6;
                    break;

                case 6: // '\006'
                    flag1 = item.rangePaid;
                    l = item.getTrainLevel((byte)6);
                    i1 = GameController.panelWidth7;
                    s1 = GameController.panelTitle7;
                    flag2 = GameController.panelVisible7;
                    break;

                case 7: // '\007'
                    flag1 = item.healthPaid;
                    l = item.getTrainLevel((byte)7);
                    i1 = GameController.panelWidth8;
                    s1 = GameController.panelTitle8;
                    flag2 = GameController.panelVisible8;
                    break;
                }
                // Cleared whenever a prompt or hint takes over, so handle(8) runs now only when
                // nothing is missing.
                boolean flag3 = true;
                // Without the paid flag, handle(8) is never called from this branch. It is reached
                // only through the market prompt's continuation (DeferredIntCall(this, 8)), which
                // needs both a shortfall and the visibility flag; any other case shows a hint.
                if(!flag1)
                {
                    if(!Player.defaultInstance.hasEnough(i1, GameController.clampIndex(GameController.manaTable, l), false) && flag2)
                        ShopScreen.promptMarketItem(new DeferredIntCall(this, 8), new DeferredIntCall(new PendingCleanup(this), 0), new ItemRecord(i1, GameController.clampIndex(GameController.manaTable, l), s1));
                    else
                        showHint("\u041D\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442\r\u0432\u0435\u0449\u0435\u0439!");
                    flag3 = false;
                } else
                {
                    // With the paid flag, the coin cost is capTable at the level, capped at its
                    // last index. Enough gold goes straight to handle(8).
                    int j1 = GameController.capTable[Math.min(l, GameController.capTable.length - 1)];
                    if(Player.defaultInstance.gold < j1)
                    {
                        ShopScreen.promptLongCost(new DeferredIntCall(this, 8), new DeferredIntCall(new PendingCleanup(this), 0), j1);
                        flag3 = false;
                    }
                }
                if(flag3)
                    handle(8);
            } else
            {
                MenuController.instance.openMenu(97);
            }
            break;

        case 237: 
            if(flag)
            {
                MobType item1 = (MobType)Player.defaultInstance.buffs.elementAt(ItemMenu.selectedIndex);
                // Saved for handle(7), so a continuation after a prompt still sharpens this item.
                sharpenIndex = ItemMenu.selectedIndex;
                boolean flag4 = true;
                // Without sharpenForCoins the cost is shopIds[level] of shopStamp, and as with
                // training, handle(7) is reached only through the market prompt. With it, the coin
                // cost is damageTable at the level, capped at its last index.
                if(!item1.sharpenForCoins)
                {
                    if(!Player.defaultInstance.hasEnough(GameController.shopStamp, GameController.clampIndex(GameController.shopIds, item1.sharpenLevel), false) && GameController.shopOpen)
                        ShopScreen.promptMarketItem(new DeferredIntCall(this, 7), new DeferredIntCall(new PendingCleanup(this), 0), new ItemRecord(GameController.shopStamp, GameController.clampIndex(GameController.shopIds, item1.sharpenLevel), GameController.shopTitle));
                    else
                        showHint("\u041D\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442\r\u0432\u0435\u0449\u0435\u0439!");
                    flag4 = false;
                } else
                {
                    int k1 = GameController.damageTable[Math.min(item1.sharpenLevel, GameController.damageTable.length - 1)];
                    if(Player.defaultInstance.gold < k1)
                    {
                        ShopScreen.promptLongCost(new DeferredIntCall(this, 7), new DeferredIntCall(new PendingCleanup(this), 0), k1);
                        flag4 = false;
                    }
                }
                if(flag4)
                    handle(7);
            } else
            {
                MenuController.instance.openMenu(11);
            }
            break;

        case 208: 
            if(flag)
            {
                GameController.loadingScreen.show(true);
                PacketWriter packet3 = new PacketWriter();
                MobType item7 = (MobType)Player.defaultInstance.buffs.elementAt(ItemMenu.selectedIndex);
                try
                {
                    // The request carries both items as index and uid. The candidate's index is
                    // looked up again with indexOf at send time instead of being stored.
                    packet3.writeInt(4350000);
                    packet3.output.writeInt(ItemMenu.selectedIndex);
                    packet3.output.writeLong(item7.uid);
                    packet3.output.writeInt(Player.defaultInstance.buffs.indexOf(pendingItem));
                    packet3.output.writeLong(pendingItem.uid);
                    GameController.receive(packet3);
                    int l2;
                    if((l2 = packet3.input.readInt()) == 4350001)
                        showHint("\u0423\u0441\u043F\u0435\u0445!");
                    else
                        showHint("\u041D\u0435\u0443\u0434\u0430\u0447\u0430");
                    EventQueue.instance.readEvents(packet3.input);
                }
                catch(Exception exception3)
                {
                    exception3.printStackTrace();
                }
                GameController.loadingScreen.hide();
                MenuController.instance.openMenu(10);
            } else
            {
                MenuController.instance.openMenu(11);
            }
            break;
        }
    }

    /**
     * Runs the steps that may need to continue after a prompt. Each DeferredIntCall(this, n) is
     * expected to return here with n as the case.
     */
    @Override
    public final void handle(int i)
    {
        switch(i)
        {
        // Request 4333000 carries no item data. A successful reply gives the amount repaired, for
        // the hint, and a remaining cost in l.
        case 2: // '\002'
            long l = 0L;
            GameController.loadingScreen.show(true);
            PacketWriter packet1 = new PacketWriter();
            try
            {
                packet1.writeInt(4333000);
                GameController.receive(packet1);
                int i1;
                // On a failure or an exception l stays 0, so the grid is refreshed instead of
                // prompting.
                if((i1 = packet1.input.readInt()) == 4333001)
                {
                    int j1 = packet1.input.readInt();
                    l = packet1.input.readLong();
                    EventQueue.instance.readEvents(packet1.input);
                    showHint((new StringBuilder("\u041F\u043E\u0447\u0438\u043D\u0435\u043D\u043E \u043D\u0430 ")).append(j1).append("\u027C\u027D").toString());
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            GameController.loadingScreen.hide();
            // If a cost remains (say 120), the prompt offers it, with handle(2) to try again after
            // paying and handle(1) to just refresh the grid.
            if(l > 0L)
                ShopScreen.promptLongCostWithNote(new DeferredIntCall(this, 2), new DeferredIntCall(this, 1), l, "\u0414\u043B\u044F \u043F\u043E\u043B\u043D\u043E\u0439 \u043F\u043E\u0447\u0438\u043D\u043A\u0438 \u043D\u0443\u0436\u043D\u043E \u0435\u0449\u0435 %needval\u027C\u027D.");
            else
                refreshSlots(false, false);
            break;

        case 4: // '\004'
            MobType item4 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
            // Repairs as many durability points as gold covers, capped at the missing points.
            // The products are done in long to avoid int overflow. For example, gold 50,
            // maxDurability 30, repairPrice 100 and durability 10 give min(50*30/100, 20) = 15
            // points, and ceilDiv(15*100, 30) = 50 is shown as the price.
            quantity = item4.repairPrice == 0 ? item4.maxDurability - item4.durability : (int)Math.min(((long)Player.defaultInstance.gold * (long)item4.maxDurability) / (long)item4.repairPrice, item4.maxDurability - item4.durability);
            // With repairPrice 0 the quantity is every missing point. The confirm dialog shows the
            // cost and the durability it would reach, such as 25/30 for durability 10 plus 15.
            showList(120, (new StringBuilder("\u041F\u043E\u0447\u0438\u043D\u0438\u0442\u044C \u0437\u0430 ")).append(MathUtil.ceilDiv(quantity * item4.repairPrice, item4.maxDurability)).append("\u027C\u027D? \u041F\u0440\u043E\u0447\u043D\u043E\u0441\u0442\u044C \u0441\u0442\u0430\u043D\u0435\u0442 ").append(item4.durability + quantity).append("/").append(item4.maxDurability).toString());
            break;

        case 5: // '\005'
            // Listing request 3110400: item index, uid, the count from prompt 124 and the price
            // from prompt 123.
            GameController.loadingScreen.show(true);
            PacketWriter packet2 = new PacketWriter();
            try
            {
                MobType item5 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
                packet2.writeInt(3110400);
                packet2.output.writeInt(selectedIndex);
                packet2.output.writeLong(item5.uid);
                packet2.output.writeInt(quantity);
                packet2.output.writeInt(sellAmount);
                GameController.receive(packet2);
                int j2;
                // 3110401 applies the reply and confirms, 3110402 gives a failure hint, and any
                // other code shows nothing before the list reopens.
                if((j2 = packet2.input.readInt()) == 3110401)
                {
                    GameController.applyResponse(packet2);
                    showHint("\u041E\u0442\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u043E \u043D\u0430 \u0440\u044B\u043D\u043E\u043A");
                } else
                if(j2 == 3110402)
                    showHint("\u041F\u0440\u043E\u0432\u0430\u043B!");
            }
            catch(Exception exception2)
            {
                exception2.printStackTrace();
            }
            GameController.loadingScreen.hide();
            MenuController.instance.openMenu(10);
            break;

        case 6: // '\006'
            MobType item5_1 = (MobType)Player.defaultInstance.buffs.elementAt(selectedIndex);
            // handle(6) repeats the stable check because it can also run as a coin-prompt
            // continuation.
            if(!item5_1.stable)
            {
                showHint("\u0412\u0435\u0449\u044C \u0435\u0449\u0435 \u043D\u0435\u0441\u0442\u0430\u0431\u0438\u043B\u044C\u043D\u0430\n\u0412\u0435\u0440\u043D\u0438\u0441\u044C \u0432 \u0433\u043E\u0440\u043E\u0434");
                break;
            }
            // When craftReady is false, missing crystals are checked first. The crystal prompt has
            // only a cleanup path, while the coin prompt continues to handle(6); with both covered
            // a hint is shown.
            if(!item5_1.craftReady)
            {
                if(item5_1.craftCrystals > Player.defaultInstance.crystals)
                    ShopScreen.promptCrystals(new DeferredIntCall(new PendingCleanup(this), 0), item5_1.craftCrystals);
                else
                if(item5_1.craftCoins > Player.defaultInstance.gold)
                    ShopScreen.promptLongCost(new DeferredIntCall(this, 6), new DeferredIntCall(new PendingCleanup(this), 0), item5_1.craftCoins);
                else
                    showHint("\u041D\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442\r\u0440\u0435\u0441\u0443\u0440\u0441\u043E\u0432!");
                break;
            }
            // A ready item opens confirm dialog 118 with its craft text; onItemToggle(118) sends
            // the request.
            showList(118, item5_1.craftDescription);
            break;

        case 7: // '\007'
            GameController.loadingScreen.show(true);
            PacketWriter packet3 = new PacketWriter();
            try
            {
                // Uses sharpenIndex, saved when dialog 237 was confirmed, rather than the live
                // selection.
                MobType item6 = (MobType)Player.defaultInstance.buffs.elementAt(sharpenIndex);
                packet3.writeInt(4334000);
                packet3.output.writeInt(sharpenIndex);
                packet3.output.writeLong(item6.uid);
                GameController.receive(packet3);
                int k2 = packet3.input.readInt();
                // Events are read before the result code is checked, so they apply on failure too.
                EventQueue.instance.readEvents(packet3.input);
                if(k2 == 4334001)
                    showHint("\u0417\u0430\u0442\u043E\u0447\u043A\u0430 \u0443\u0441\u043F\u0435\u0448\u043D\u0430!");
                else
                    showHint("\u0417\u0430\u0442\u043E\u0447\u043A\u0430 \u043D\u0435 \u0443\u0434\u0430\u043B\u0430\u0441\u044C");
            }
            catch(Exception exception4)
            {
                exception4.printStackTrace();
            }
            GameController.loadingScreen.hide();
            MenuController.instance.openMenu(10);
            break;

        case 8: // '\b'
            GameController.loadingScreen.show(true);
            PacketWriter packet4 = new PacketWriter();
            try
            {
                MobType item7 = (MobType)Player.defaultInstance.buffs.elementAt(feedIndex);
                packet4.writeInt(4338000);
                // The option byte goes first, then the pet's buffs index and uid.
                packet4.output.writeByte(feedType);
                packet4.output.writeInt(feedIndex);
                packet4.output.writeLong(item7.uid);
                GameController.receive(packet4);
                int l2 = packet4.input.readInt();
                EventQueue.instance.readEvents(packet4.input);
                if(l2 == 4338001)
                    showHint("\u041E\u0431\u0443\u0447\u0435\u043D\u0438\u0435 \u0443\u0441\u043F\u0435\u0448\u043D\u043E");
                else
                    showHint("\u041E\u0431\u0443\u0447\u0435\u043D\u0438\u0435 \u043D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C");
            }
            catch(Exception exception5)
            {
                exception5.printStackTrace();
            }
            GameController.loadingScreen.hide();
            MenuController.instance.openMenu(10);
            break;

        case 9: // '\t'
            GameController.loadingScreen.show(true);
            PacketWriter packet5 = new PacketWriter();
            try
            {
                // Uses repairIndex, saved by action 5 of screen 11 before any prompt.
                MobType item8 = (MobType)Player.defaultInstance.buffs.elementAt(repairIndex);
                packet5.writeInt(4336000);
                packet5.output.writeInt(repairIndex);
                packet5.output.writeLong(item8.uid);
                GameController.receive(packet5);
                int i2;
                if((i2 = packet5.input.readInt()) == 4336001)
                {
                    String s = packet5.input.readUTF();
                    showHint((new StringBuilder("+")).append(s).toString());
                } else
                {
                    showHint("\u041D\u0435\u0443\u0434\u0430\u0447\u0430");
                }
                EventQueue.instance.readEvents(packet5.input);
            }
            catch(Exception exception6)
            {
                exception6.printStackTrace();
            }
            GameController.loadingScreen.hide();
            MenuController.instance.openMenu(10);
            break;

        // Decline path of the handle(2) prompt and of dialog 121: only the grid is refreshed.
        case 1: // '\001'
            refreshSlots(false, false);
            break;
        }
    }

    /**
     * First slot showing category i, or -1 if none: category 8 gives 7.
     */
    private static int getNavLabel(int i)
    {
        for(int j = 0; j < 16; j++)
            if(slotIndexes[j] == i)
                return j;

        return -1;
    }

    /**
     * Every slot showing category i, in slot order: category 8 gives [7, 9, 11], and a category
     * with no slot gives an empty vector.
     */
    private static Vector toRawIndex(int i)
    {
        Vector vector = new Vector();
        for(int j = 0; j < 16; j++)
            if(slotIndexes[j] == i)
                vector.addElement(Integer.valueOf(j));

        return vector;
    }

    /**
     * Rebuilds the grid from the player's items. When flag is true, flag1 becomes the forceRedraw
     * value that getDefaultIndex(5) checks.
     */
    public final void refreshSlots(boolean flag, boolean flag1)
    {
        if(flag)
            MessageOverlay.instance.forceRedraw = flag1;
        // All six slot arrays are cleared first, so a slot whose item was removed or unequipped
        // shows empty.
        for(int i = 0; i < slotCounts.length; i++)
            slotCounts[i] = 0;

        for(int j = 0; j < firstSlotCounts.length; j++)
            firstSlotCounts[j] = 0;

        for(int k = 0; k < itemDescriptions.length; k++)
            itemDescriptions[k] = null;

        for(int l = 0; l < slotRanges.length; l++)
            slotRanges[l] = null;

        for(int i1 = 0; i1 < itemNames2.length; i1++)
            itemNames2[i1] = null;

        for(int j1 = 0; j1 < slotIcons.length; j1++)
            slotIcons[j1] = null;

        for(int k1 = 0; k1 < Player.defaultInstance.buffs.size(); k1++)
        {
            MobType item = (MobType)Player.defaultInstance.buffs.elementAt(k1);
            // Items whose category has no slot (i2 < 0) are skipped entirely.
            int i2 = getNavLabel(item.category);
            Vector vector = toRawIndex(item.category);
            if(i2 >= 0)
            {
                for(int j2 = 0; j2 < vector.size(); j2++)
                {
                    int k2 = ((Integer)vector.elementAt(j2)).intValue();
                    slotCounts[k2]++;
                    // Every slot of the category is counted, but only the first keeps a count in
                    // firstSlotCounts; the rest become -1.
                    if(j2 == 0)
                        firstSlotCounts[k2]++;
                    else
                        firstSlotCounts[k2] = -1;
                }

                // Equipped items take the first free slot of their category. With three equipped
                // category-8 items the first lands in 7, the second in 9 and the third in 11. A
                // fourth finds all three taken, stops at 11 and replaces its contents.
                if(item.equipped == 1)
                {
                    // move on to the next slot of the same category while the current one is taken
                    for(int l2 = 0; itemNames2[i2] != null && l2 <= vector.size() - 1; l2++)
                        i2 = ((Integer)vector.elementAt(l2)).intValue();

                    // i2 comes from slotIndexes positions, so it is within 0–15 whenever the item
                    // reaches here.
                    if(i2 >= 0 && i2 <= 15)
                    {
                        itemNames2[i2] = item.slotName;
                        itemDescriptions[i2] = item.slotDescription;
                        // Only items with hasCommand give a slot a command pair; the others leave
                        // the null from the clear.
                        if(item.hasCommand)
                        {
                            slotRanges[i2] = new int[] {
                                item.commandId, item.commandParam
                            };
                        }
                        // The pose is built from the player's race and hunger values.
                        if(item.hasFrames())
                            slotIcons[i2] = item.buildFrameTable(Player.defaultInstance.race, Player.defaultInstance.hunger);
                    }
                }
            }
        }

        // Draws grid screen 5 with firstSlotCounts, so only the first slot of a category shows a
        // count.
        showItems(5, itemNames2, firstSlotCounts, false, Player.defaultInstance.stats);
    }

    /**
     * Fills the slots from arrays given per category rather than from the player's items, then
     * shows them as screen 74. The i and j values are passed to buildFrameTable, and stats is
     * passed to showItems.
     */
    public final void loadSlots(int i, int j, String as[], String as1[], String as2[], MobType aitem[], Pose stats)
    {
        for(int k = 0; k < slotCounts.length; k++)
            slotCounts[k] = 0;

        for(int l = 0; l < firstSlotCounts.length; l++)
            firstSlotCounts[l] = 0;

        for(int i1 = 0; i1 < itemDescriptions.length; i1++)
            itemDescriptions[i1] = null;

        for(int j1 = 0; j1 < slotRanges.length; j1++)
            slotRanges[j1] = null;

        for(int k1 = 0; k1 < itemNames2.length; k1++)
            itemNames2[k1] = null;

        for(int l1 = 0; l1 < slotIcons.length; l1++)
            slotIcons[l1] = null;

        // Entry i2 of each array is category i2, and as1 sets only how many categories there are.
        // Categories 0–13 each have a slot, so as1 must have at most 14 entries, or getNavLabel
        // returns -1 and the array write throws.
        for(int i2 = 0; i2 < as1.length; i2++)
        {
            int j2 = getNavLabel(i2);
            // Empty strings are stored as null, so the slot falls back to its label on hover and
            // shows no name.
            itemDescriptions[j2] = as2[i2] != null && as2[i2].length() > 0 ? as2[i2] : null;
            itemNames2[j2] = as[i2] != null && as[i2].length() > 0 ? as[i2] : null;
            // Only the first slot of a category is filled; slots 9 and 11 of category 8 stay
            // empty.
            if(aitem[i2] != null && aitem[i2].hasFrames())
                slotIcons[j2] = aitem[i2].buildFrameTable(i, j);
        }

        // Slots whose category lies beyond the given arrays get the name "?".
        for(int k2 = 0; k2 < 16; k2++)
            if(slotIndexes[k2] >= as1.length)
                itemNames2[k2] = "?";

        // No counts are passed (null), and the flag differs from the grid's call.
        showItems(74, itemNames2, null, true, stats);
    }

}
