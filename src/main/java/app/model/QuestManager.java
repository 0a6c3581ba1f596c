/*
 * Holds the single shared list of quest rule sets, the map of completed quest keys and the quest
 * currently tracked. Quest data arrives through readQuests, readProgress and readKeys, while
 * updates queued by queueProgress and queuePosition are merged later by applyPending. Choosing a
 * tracked quest marks a change that writeQuests sends once, and each change of the tracked quest
 * ends in rebuildCache, which fills title, hints and their measured widths. tryComplete picks a
 * finished quest and hands it in through a request and reply exchange, or builds advice text when
 * none can be handed in.
 */
package app.model;

import app.GameController;
import app.MessageOverlay;
import app.PacketWriter;
import app.QuestHandler;
import app.core.GameUtils;
import app.game.Player;
import app.game.Hero;
import app.game.SpriteGrid;
import app.game.TileMap;
import text.ChatStrings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class QuestManager {
    /**
     * Shared instance; removeQuest and hasActiveQuest are static and act on it.
     */
    public static final QuestManager INSTANCE = new QuestManager();

    public Vector quests;
    /**
     * Maps a completion key string to the reference of the completed quest; tryComplete adds
     * header.toKey() entries and readKeys replaces the whole map.
     */
    public Hashtable completedKeys;
    /**
     * Tracked quest, or null when none. replaceActive moves tracking off a quest that has been
     * removed.
     */
    private RuleSet activeQuest;
    /**
     * Guards dirty and pendingQuest, which setActive writes and writeQuests and hasPendingChange
     * read.
     */
    private Object lock;
    private boolean dirty;
    private RuleSet pendingQuest;
    /**
     * Set by markDirty and consumed by flushDirty, which defers a full updateAll until the next
     * flush.
     */
    private boolean modified;
    /**
     * Cache built by rebuildCache: title is the tracked quest's title cut to 16 characters, hints
     * are its progress lines, hintLevels are their text widths, maxLevel is the title width and
     * minLevel is the widest of all, never below 4.
     */
    public String title;
    public String[] hints;
    public int minLevel;
    public int maxLevel;
    public int[] hintLevels;
    /**
     * Queues filled by queueProgress and queuePosition, each under its own monitor, and drained by
     * applyPending.
     */
    private final Vector pendingProgress;
    private final Vector pendingPositions;

    public QuestManager() {
        this.quests = new Vector();
        this.completedKeys = new Hashtable();
        this.activeQuest = null;
        this.lock = new Object();
        this.dirty = false;
        this.pendingQuest = null;
        this.modified = false;
        this.title = null;
        this.hints = null;
        this.minLevel = 0;
        this.maxLevel = 0;
        this.hintLevels = null;
        this.pendingProgress = new Vector();
        this.pendingPositions = new Vector();
    }

    public final void queueProgress(ProgressSnapshot snapshot) {
        synchronized (this.pendingProgress) {
            this.pendingProgress.addElement(snapshot);
        }
    }

    /**
     * Applies queued progress and placement updates, oldest first, then empties both queues.
     * Returns true only when a placement update matched a quest; progress updates never set it.
     */
    public final boolean applyPending(Hero player) {
        boolean changed = false;
        synchronized (this.pendingProgress) {
            for (int i = 0; i < this.pendingProgress.size(); i++) {
                ProgressSnapshot snapshot = (ProgressSnapshot) this.pendingProgress.elementAt(i);
                // A snapshot whose target matches no quest is dropped when the queue is cleared.
                RuleSet rule = findByTarget(snapshot.target);
                if (rule != null) {
                    // The received state replaces the quest's progress object; only the tracked
                    // quest needs its cache rebuilt.
                    rule.sprites = snapshot.progress;
                    if (rule == this.activeQuest) {
                        rebuildCache(player);
                    }
                }
            }
            this.pendingProgress.removeAllElements();
        }
        synchronized (this.pendingPositions) {
            for (int i2 = 0; i2 < this.pendingPositions.size(); i2++) {
                CounterUpdate update = (CounterUpdate) this.pendingPositions.elementAt(i2);
                int counter = update.counter;
                RuleSet match = null;
                int i3 = 0;
                while (true) {
                    if (i3 >= this.quests.size()) {
                        break;
                    } else {
                        RuleSet rs = (RuleSet) this.quests.elementAt(i3);
                        // Only the first quest that requires a hero and whose progress id equals
                        // the counter takes the placement; other quests with the same id keep
                        // theirs.
                        if (rs.header.requiresHero && rs.sprites.id == counter) {
                            match = rs;
                            break;
                        } else {
                            i3++;
                        }
                    }
                }
                if (match != null) {
                    match.scripts = update.position;
                    // Indices are recomputed only when a map and a renderer exist; the quest still
                    // counts as changed without them.
                    if (GameController.currentMap != null && GameController.mapRenderer != null) {
                        match.collectIndices(GameController.currentMap, GameController.mapRenderer, Player.defaultInstance);
                    }
                    changed = true;
                }
            }
            // Clearing happens while the monitor is held, so an update queued during the drain
            // waits and is handled by the next call.
            this.pendingPositions.removeAllElements();
        }
        return changed;
    }

    public final void queuePosition(CounterUpdate update) {
        synchronized (this.pendingPositions) {
            this.pendingPositions.addElement(update);
        }
    }

    public final RuleSet getActiveQuest() {
        return this.activeQuest;
    }

    /**
     * Calls matchesSecond on every quest without stopping at the first hit, then flags the quest
     * list as changed once if any call returned true.
     */
    public final boolean advanceMatching(String name, short type, String zone) {
        boolean changed = false;
        int i = 0;
        while (i < this.quests.size()) {
            if (((RuleSet) this.quests.elementAt(i)).matchesSecond(name, type, zone)) {
                changed = true;
            }
            i++;
        }
        if (changed) {
            GameController.setQuestsChanged(true);
        }
        return changed;
    }

    /**
     * Runs after a quest is removed. Tracking moves only when the removed quest has the same
     * header as the tracked one; otherwise nothing changes.
     */
    private void replaceActive(RuleSet replacement) {
        if (replacement == null || this.activeQuest == null) {
            return;
        }
        if (!this.activeQuest.header.sameAs(replacement.header)) {
            return;
        }
        this.activeQuest = null;
        RuleSet best = null;
        // The first quest whose header reports it complete wins at once. Failing that, the last
        // quest with the highest header minLevel is picked, because ties replace; for example
        // minLevels 2, 5, 5 pick the third.
        for (int i = 0; i < this.quests.size(); i++) {
            RuleSet candidate = (RuleSet) this.quests.elementAt(i);
            if (candidate.header.isComplete(Player.defaultInstance, candidate)) {
                best = candidate;
                break;
            }
            if (best == null || candidate.header.minLevel >= best.header.minLevel) {
                best = candidate;
            }
        }
        // With the list empty nothing is tracked, and rebuildCache clears the cached text.
        if (best != null) {
            setActive(best);
        } else {
            Hero player = Player.defaultInstance;
            rebuildCache(player);
        }
    }

    /**
     * Passing null stops tracking without a message. Either way the choice is recorded for the
     * next writeQuests and the cache is rebuilt.
     */
    public final void setActive(RuleSet quest) {
        if (quest != null) {
            MessageOverlay.instance.showMessage(quest.header.title + "\nотслеживается");
        }
        this.activeQuest = quest;
        synchronized (this.lock) {
            this.dirty = true;
            this.pendingQuest = quest;
        }
        refreshAll(Player.defaultInstance);
    }

    /**
     * Writes a change flag and, when it is set, a presence flag followed by the quest header.
     * Dirty is cleared here, so a choice is sent once: after setActive(null) the output is true
     * then false, and the next call writes only false.
     */
    public final void writeQuests(DataOutputStream out) throws IOException {
        synchronized (this.lock) {
            if (this.dirty) {
                this.dirty = false;
                out.writeBoolean(true);
                if (this.pendingQuest != null) {
                    out.writeBoolean(true);
                    this.pendingQuest.header.write(out);
                } else {
                    out.writeBoolean(false);
                }
            } else {
                out.writeBoolean(false);
            }
        }
    }

    public final boolean hasPendingChange() {
        boolean pending;
        synchronized (this.lock) {
            pending = this.dirty;
        }
        return pending;
    }

    /**
     * Reads a presence flag and a quest reference; a reference that matches no loaded quest leaves
     * nothing tracked.
     */
    private void readActive(DataInputStream in) throws IOException {
        if (in.readBoolean()) {
            ItemRef ref = new ItemRef(in);
            this.activeQuest = findByTarget(ref);
        } else {
            this.activeQuest = null;
        }
        Hero player = Player.defaultInstance;
        rebuildCache(player);
    }

    /**
     * Feeds index data to quests by list position, so it depends on readQuests having loaded the
     * list in the same order; it reads entries for at most the smaller of the stream count and the
     * list size.
     */
    public final void readProgress(DataInputStream in) throws IOException {
        int count = in.readShort();
        int i = 0;
        while (i < Math.min(count, this.quests.size())) {
            ((RuleSet) this.quests.elementAt(i)).readIndices(in);
            i++;
        }
    }

    /**
     * Replaces the whole quest list, then reads the tracked quest reference, which findByTarget
     * resolves against the new list, so the old tracked object is not kept.
     */
    public final void readQuests(DataInputStream in, boolean silent) throws IOException {
        this.quests.removeAllElements();
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            this.quests.addElement(new RuleSet(in));
        }
        readActive(in);
        GameController.setQuestsChanged(silent);
    }

    /**
     * The map is cleared first; a repeated key keeps the last reference read.
     */
    public final void readKeys(DataInputStream in, boolean silent) throws IOException {
        this.completedKeys.clear();
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            this.completedKeys.put(in.readUTF(), new ItemRef(in));
        }
        GameController.setQuestsChanged(true);
    }

    /**
     * Linear search that returns the first quest whose header matches the reference, or null.
     */
    public final RuleSet findByTarget(ItemRef target) {
        RuleSet rs;
        for (int i = 0; i < this.quests.size(); i++) {
            rs = (RuleSet) this.quests.elementAt(i);
            if (rs.header.sameAs(target)) {
                return rs;
            }
        }
        return null;
    }

    /**
     * Matches on header.title, not header.name, and returns null when nothing matches.
     */
    public final RuleSet findByName(String name) {
        for (int i = 0; i < this.quests.size(); i++) {
            RuleSet rs = (RuleSet) this.quests.elementAt(i);
            if (rs.header.title.equals(name)) {
                return rs;
            }
        }
        return null;
    }

    /**
     * Sets legacy on each quest that requires a hero, is not yet flagged and has the given
     * progress id; flagged quests are skipped, so a repeat call changes nothing.
     */
    public final void markReady(int locationId) {
        int i = 0;
        while (i < this.quests.size()) {
            RuleSet rs = (RuleSet) this.quests.elementAt(i);
            if (rs.header.requiresHero && !rs.legacy && rs.sprites.id == locationId) {
                rs.legacy = true;
                GameController.setQuestsChanged(true);
            }
            i++;
        }
    }

    public final void completeReady(int locationId) {
        // Walks backward so that removing an element does not shift quests still to be visited.
        // Only unflagged matches are removed, so quests already passed to markReady stay.
        for (int i = this.quests.size() - 1; i >= 0; i--) {
            RuleSet rs = (RuleSet) this.quests.elementAt(i);
            if (rs.header.requiresHero && !rs.legacy && rs.sprites.id == locationId) {
                removeQuest(i, true);
            }
        }
    }

    /**
     * The quest leaves the list before replaceActive runs, so it cannot be picked as the new
     * tracked quest.
     */
    public static RuleSet removeQuest(int index, boolean silent) {
        RuleSet quest = (RuleSet) INSTANCE.quests.elementAt(index);
        INSTANCE.quests.removeElementAt(index);
        INSTANCE.replaceActive(quest);
        GameController.setQuestsChanged(true);
        return quest;
    }

    /**
     * Hands in the first eligible, complete quest that has room and a matching bonus state; the
     * result array starts with a kind string. Complete quests that lack room or have a bonus
     * mismatch are collected to explain why nothing was handed in.
     */
    public final String[] tryComplete(TileMap map, int requiredType, StrategyTable target, Hero player, boolean force) {
        Vector feasible = new Vector();
        Vector blocked = new Vector();
        RuleSet ready = null;
        int readyIndex = 0;
        int shortfall = Integer.MAX_VALUE;
        int i = 0;
        while (i < this.quests.size()) {
            RuleSet rs = (RuleSet) this.quests.elementAt(i);
            Quest hdr = rs.header;
            boolean eligible;
            // A quest with an icon name is eligible only when the target's name equals it.
            // Otherwise its header name must equal the map label, and with requiredType of zero or
            // more its major must equal requiredType; a negative requiredType accepts only quests
            // whose header isLast is set.
            if (hdr.iconName.length() > 0) {
                eligible = (target != null && target.name.equals(rs.header.iconName)) ? true : false;
            } else if (rs.header.name.equals(map.label) && hdr != null && (requiredType < 0 || hdr.major == requiredType) && (requiredType >= 0 || hdr.isLast)) {
                eligible = true;
            } else {
                eligible = false;
            }
            if (eligible && hdr.isComplete(player, rs)) {
                // a quest whose hand-in failed is not retried for 10 seconds
                if (rs.timestamp < 0 || GameUtils.currentTime - rs.timestamp >= 10000) {
                    // Deficit is the cost minus the free room, with a negative valueBonus counted
                    // as zero. Example: cost 5, computeLimit 10, valueBonus -2 and countIdle 8
                    // give 5 - (10 + 0 - 8) = 3, so the quest is blocked with a shortfall of 3.
                    int deficit = hdr.getCost() - (player.computeLimit() + Math.max(hdr.valueBonus, 0) - player.countIdle());
                    if (deficit <= 0) {
                        // A negative effectKind, a heroismMs of zero or less, or equal kinds let
                        // the quest through; any other pairing sends it to the feasible list.
                        if (Player.defaultInstance.effectKind < 0 || hdr.heroismMs <= 0 || Player.defaultInstance.effectKind == hdr.heroType) {
                            ready = rs;
                            readyIndex = i;
                            break;
                        }
                        feasible.addElement(rs);
                    } else if (!force || i == this.quests.size()) {
                        blocked.addElement(rs);
                        if (deficit < shortfall) {
                            shortfall = deficit;
                        }
                    }
                } else {
                    System.out.println("Skip quest finish becouse was error");
                }
            }
            i++;
        }
        String kind;
        String message;
        if (ready != null) {
            GameController.loadingScreen.show(true);
            PacketWriter writer = new PacketWriter();
            // The kind follows the header flags: not visible gives SUCCESS_SILENT, visible and
            // hidden gives SUCCESS_FLOAT, and visible and not hidden gives SUCCESS.
            kind = "SUCCESS";
            if (ready.header.isVisible) {
                if (ready.header.isHidden) {
                    kind = "SUCCESS_FLOAT";
                }
            } else {
                kind = "SUCCESS_SILENT";
            }
            try {
                // Request and reply share one writer. A reply of 4141021 carries the message and a
                // response to apply, after which the completion key is stored and the quest
                // removed.
                writer.writeInt(4141020);
                ready.header.write(writer.output);
                GameController.receive(writer);
                int reply = writer.input.readInt();
                if (reply == 4141021) {
                    message = writer.input.readUTF();
                    GameController.applyResponse(writer);
                    this.completedKeys.put(ready.header.toKey(), new ItemRef(ready.header.name, ready.header.major, ready.header.minor));
                    removeQuest(readyIndex, true);
                } else if (reply == 4140004) {
                    QuestHandler.reportIntegrityError();
                    message = "Ошибка при попытке сдать квест";
                    kind = "SUCCESS_ERROR";
                } else {
                    message = "Ошибка при попытке сдать квест";
                    kind = "SUCCESS_ERROR";
                }
            } catch (Exception error) {
                message = "Ошибка при попытке сдать квест";
                kind = "SUCCESS_ERROR";
            }
            GameController.loadingScreen.hide();
            // Stamping the failure time holds the quest back for the 10 second pause that the scan
            // checks.
            if (kind == "SUCCESS_ERROR") {
                ready.timestamp = GameUtils.currentTime;
            }
            // The third element is "0" when the header has a non-empty hint and "1" otherwise.
            return new String[]{kind, message, (ready.header.hint != null && ready.header.hint.length() > 0) ? "0" : "1"};
        }
        String advice = null;
        // Advice for blocked quests comes first. One quest gives its title, several give their
        // titles one per line, with substring(1) dropping the leading newline; placeholders are
        // filled in order with the names, the shortfall and the frame count.
        if (blocked.size() > 0) {
            if (blocked.size() == 1) {
                RuleSet only = (RuleSet) blocked.elementAt(0);
                advice = join(null, GameUtils.replacePercents("%\n\nРюкзак полон, нужно еще % мест.\nРасширение рюкзака через МЕНЮ-БОНУСЫ-Вместимость\n+1 место за %\u027e\u027f", new String[]{only.header.title, String.valueOf(shortfall), String.valueOf(GameController.frameCount)}));
            } else {
                String names = "";
                for (int j = 0; j < blocked.size(); j++) {
                    RuleSet rs2 = (RuleSet) blocked.elementAt(j);
                    names = names + "\n" + rs2.header.title;
                }
                names = names.substring(1);
                advice = join(null, GameUtils.replacePercents("%\n\nРюкзак полон, нужно еще % мест.\nРасширение рюкзака через МЕНЮ-БОНУСЫ-Вместимость\n+1 место за %\u027e\u027f", new String[]{names, String.valueOf(shortfall), String.valueOf(GameController.frameCount)}));
            }
        }
        // Advice for bonus mismatches is appended after a blank line. A single quest shows both
        // the active entry and the reward entry from locations, several quests show only the
        // active one, and negative kinds are clamped to index 0.
        if (feasible.size() > 0) {
            if (feasible.size() == 1) {
                RuleSet rs3 = (RuleSet) feasible.elementAt(0);
                advice = join(advice, GameUtils.replacePercents("%\n\nПремиум не совпадает, активен \u0445%, награда \u0445%", new String[]{rs3.header.title, GameController.locations[Math.max(0, Player.defaultInstance.effectKind)], GameController.locations[Math.max(0, rs3.header.heroType)]}));
            } else {
                String names = "";
                for (int k = 0; k < feasible.size(); k++) {
                    RuleSet rs4 = (RuleSet) feasible.elementAt(k);
                    names = names + "\n" + rs4.header.title;
                }
                names = names.substring(1);
                advice = join(advice, GameUtils.replacePercents("%\n\nПремиум не совпадает, активен \u0445%", new String[]{names, GameController.locations[Math.max(0, Player.defaultInstance.effectKind)]}));
            }
        }
        // NOTHING is also returned when complete quests were skipped only by the retry pause or by
        // force.
        if (advice != null) {
            return new String[]{"CANT_GIVE_REWARD", advice};
        }
        return new String[]{"NOTHING", ""};
    }

    /**
     * Joins with a blank line between; a null prefix yields the body alone.
     */
    private static String join(String prefix, String body) {
        return (prefix != null ? prefix + "\n\n" : "") + body;
    }

    public final void markDirty() {
        this.modified = true;
    }

    /**
     * Clears the flag before updating, so several markDirty calls between flushes cost one
     * updateAll.
     */
    public final void flushDirty(TileMap map, SpriteGrid grid, Hero player) {
        if (!this.modified) {
            return;
        }
        this.modified = false;
        updateAll(map, grid, player);
    }

    /**
     * Recomputes indices for every quest, then rebuilds the cache once.
     */
    public final void updateAll(TileMap map, SpriteGrid grid, Hero player) {
        int size = this.quests.size();
        for (int i = 0; i < size; i++) {
            ((RuleSet) this.quests.elementAt(i)).collectIndices(map, grid, player);
        }
        rebuildCache(player);
    }

    private void refreshAll(Hero player) {
        rebuildCache(player);
    }

    /**
     * Time left on the tracked quest in whole seconds, floored at 0; a limit of 120000 with 30500
     * elapsed gives 89500 / 1000 = 89. Returns -1 when nothing is tracked, when there is no limit,
     * or when more than 999 remain.
     */
    public final int remainingSeconds() {
        RuleSet quest = this.activeQuest;
        if (quest != null && quest.header.timeLimitMs > 0) {
            long remaining = Math.max(0, quest.header.timeLimitMs - (GameUtils.currentTime - quest.loadTime)) / 1000;
            return remaining <= 999 ? (int) remaining : -1;
        }
        return -1;
    }

    /**
     * With nothing tracked, the text fields and hintLevels are cleared, but minLevel and maxLevel
     * keep their last values.
     */
    private void rebuildCache(Hero player) {
        if (this.activeQuest == null) {
            this.title = null;
            this.hints = null;
            this.hintLevels = null;
            return;
        }
        this.title = this.activeQuest.header.title;
        if (this.title.length() > 16) {
            this.title = this.title.substring(0, 16);
        }
        this.maxLevel = GameController.fontAnimation.textWidthWith(this.title, ChatStrings.FONT);
        this.minLevel = Math.max(4, this.maxLevel);
        Vector rows = this.activeQuest.header.getProgressLines(player, this.activeQuest);
        this.hints = new String[rows.size()];
        this.hintLevels = new int[this.hints.length];
        for (int i = 0; i < this.hints.length; i++) {
            this.hints[i] = (String) rows.elementAt(i);
            this.hintLevels[i] = GameController.fontAnimation.textWidthWith(this.hints[i], ChatStrings.FONT);
            this.minLevel = Math.max(this.minLevel, this.hintLevels[i]);
        }
    }

    /**
     * Reads the cached title, so it reflects the last rebuildCache rather than activeQuest itself.
     */
    public static boolean hasActiveQuest() {
        return INSTANCE.title != null;
    }
}
