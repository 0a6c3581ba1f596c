/*
 * Quest definitions are read from a binary stream and then checked against a Hero and, for a quest
 * in progress, a RuleSet whose count tables are keyed by name. read fills every field in one fixed
 * order, so the stream layout and that order must change together. Taking a quest goes through
 * isFreeFor and meetsConditions, which feed isEligible and isInRange. The completion checks
 * pickItem, isFailOnTime, isFailOnPoints and isComplete share the same requirement tests, built on
 * hasCounts and hasResources. getProgressLines and getDescription turn the same requirements into
 * text, and in getDescription a null RuleSet selects a preview layout with totals instead of
 * have/need pairs.
 */
package app.model;

import app.GameController;
import app.core.GameUtils;
import app.core.MathUtil;
import app.game.ItemRecord;
import app.game.Player;
import app.game.Hero;
import app.game.Pose;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends ItemRef. ItemRef's read runs first, so its fields come before these in the stream, and
 * its toKey identifies the quest in QuestManager.completedKeys.
 */
public final class Quest extends ItemRef
{
    /**
     * Inclusive bounds on player.attackPower (minX..maxX), defense (minY..maxY) and bonus
     * (minZ..maxZ), checked in meetsConditions. Like every initial value here, they are replaced
     * by read during construction.
     */
    private int minX = 0;
    private int maxX = 99999;
    private int minY = 0;
    private int maxY = 99999;
    private int minZ = 0;
    private int maxZ = 99999;
    /**
     * Inclusive level band. isEligible checks both ends, while isInRange checks only maxLevel.
     */
    public int minLevel = 0;
    private int maxLevel = 99999;
    /**
     * Race ids, of which the player must match at least one. An empty array means no race check.
     */
    private int[] allowedKinds = new int[0];
    /**
     * Pairs of {slot index, minimum} into player.slotTotals. meetsConditions passes if any one
     * pair is met.
     */
    private int[][] statRequirements = new int[0][2];
    public String title = "";
    private String text = "";
    /**
     * A negative value means no time line in getDescription. Otherwise it is a millisecond limit
     * shown in whole minutes.
     */
    public int timeLimitMs = -1;
    /**
     * When false, any entry under toKey() in QuestManager.completedKeys blocks the quest.
     */
    private boolean allowRepeat = false;
    /**
     * Targets keyed by timestamp. Entries whose timestamp matches an item are folded into that
     * item's text, and the rest are listed on their own.
     */
    public TargetTask[] options = new TargetTask[0];
    public boolean isLast = false;
    private ItemRecord[] rewards = new ItemRecord[0];
    public boolean requiresHero = false;
    /**
     * Half-width of the hero level band shown in the preview description.
     */
    private int levelTolerance = 2;
    /**
     * Each entry needs ruleSet.staticFlags[key] to reach its zone value.
     */
    public LocationInfo[] resources = new LocationInfo[0];
    /**
     * Minimums for player.gold and player.crystals. Zero or less disables both the check and its
     * text.
     */
    public int minTicks = 0;
    public int minPoints = 0;
    /**
     * When false, hasNoRequirements ignores items.
     */
    private boolean checkItems = true;
    /**
     * Items checked through player.canAfford, pickBest and resolveCosts. version is the needed
     * amount and timestamp matches records and options.
     */
    public SequenceTask[] items = new SequenceTask[0];
    /**
     * Tools, materials and (below) skills are checked by name against the RuleSet's bodyFlags,
     * itemFlags and statusFlags respectively. Entries with level -1 are skipped everywhere.
     */
    public ZoneInfo[] requiredTools = new ZoneInfo[0];
    public ZoneInfo[] requiredMaterials = new ZoneInfo[0];
    /**
     * Reward bounds for the description: coins appear as maxStars..maxCoins, xp as maxGems..maxXp,
     * and tokens as a single number.
     */
    private int maxTokens = 0;
    private int maxStars = 0;
    private int maxGems = 0;
    private int maxCoins = 0;
    private int maxXp = 0;
    /**
     * Effects listed in the reward block. Non-hidden ones also add to getCost.
     */
    private CountedTask[] effects = new CountedTask[0];
    /**
     * Index into player.tally whose value raises the shown effect amounts. -1 uses zero.
     */
    private int statIndex = -1;
    private boolean retrains = false;
    /**
     * Shown only when positive. Like heroismMs, it is multiplied by 1000 before formatting.
     */
    private long safetyTimeMs = 0L;
    /**
     * Index into GameController.locations for the heroism text. getScore also compares it with
     * Player.defaultInstance.effectKind.
     */
    public int heroType = 0;
    public long heroismMs = 0L;
    /**
     * Added to the player's limit in getScore, but only when positive.
     */
    public int valueBonus = 0;
    public ZoneInfo[] requiredSkills = new ZoneInfo[0];
    public ItemRecord[] giveItems = new ItemRecord[0];
    public String transferMap = "";
    private String transferTo = "";
    private int startIndex = -1;
    private int endIndex = -1;
    /**
     * A non-negative value selects an entry of GameController.items and a Pose kind in
     * getArtifact. It takes precedence over removesArtifact.
     */
    private int artifactIndex = -1;
    private boolean removesArtifact = false;
    public String iconName = "";
    /**
     * When non-empty, QuestManager.findByName must find this name for meetsConditions to pass.
     */
    private String requiredAlias = "";
    public boolean showMap = true;
    /**
     * Makes meetsConditions also require isComplete with no RuleSet.
     */
    private boolean checkTarget = false;
    public boolean isHidden = false;
    private boolean showRewardLabel = true;
    public boolean isVisible = true;
    public boolean isCompleted = false;
    /**
     * Turns on have/need formatting in formatCount and formatReward.
     */
    private boolean showProgress = false;
    public boolean isActive = true;
    public String hint = "";
    /**
     * Holds two shorts when the stream flag is set, otherwise null.
     */
    public short[] levelRange = null;

    /**
     * Built entirely from the stream. read is final, so no subclass override can run during
     * construction.
     */
    public Quest(DataInputStream src) throws IOException
    {
        read(src);
    }

    @Override
    public final void read(DataInputStream src) throws IOException
    {
        super.read(src);
        minX = src.readInt();
        maxX = src.readInt();
        minY = src.readInt();
        maxY = src.readInt();
        minZ = src.readInt();
        maxZ = src.readInt();
        minLevel = src.readInt();
        maxLevel = src.readInt();
        // Kind and stat-requirement counts are single bytes, and every other list count is a
        // short.
        allowedKinds = new int[src.readByte()];
        for (int i = 0; i < allowedKinds.length; i++)
        {
            allowedKinds[i] = src.readShort();
        }
        statRequirements = new int[src.readByte()][];
        for (int i = 0; i < statRequirements.length; i++)
        {
            // Each requirement is a {slot index, minimum} pair.
            statRequirements[i] = new int[]
            {
                src.readShort(),
                src.readShort()
            };
        }
        title = src.readUTF();
        text = src.readUTF();
        timeLimitMs = src.readInt();
        allowRepeat = src.readBoolean();
        options = new TargetTask[src.readShort()];
        for (int i = 0; i < options.length; i++)
        {
            options[i] = new TargetTask(src);
        }
        isLast = src.readBoolean();
        rewards = new ItemRecord[src.readShort()];
        for (int i = 0; i < rewards.length; i++)
        {
            rewards[i] = new ItemRecord(src);
        }
        requiresHero = src.readBoolean();
        levelTolerance = src.readShort();
        resources = new LocationInfo[src.readShort()];
        for (int i = 0; i < resources.length; i++)
        {
            resources[i] = new LocationInfo(src);
        }
        minTicks = src.readInt();
        minPoints = src.readInt();
        checkItems = src.readBoolean();
        items = new SequenceTask[src.readShort()];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = new SequenceTask(src);
        }
        requiredTools = new ZoneInfo[src.readShort()];
        for (int i = 0; i < requiredTools.length; i++)
        {
            requiredTools[i] = new ZoneInfo(src);
        }
        requiredMaterials = new ZoneInfo[src.readShort()];
        for (int i = 0; i < requiredMaterials.length; i++)
        {
            requiredMaterials[i] = new ZoneInfo(src);
        }
        maxTokens = src.readInt();
        maxStars = src.readInt();
        maxGems = src.readInt();
        maxCoins = src.readInt();
        maxXp = src.readInt();
        effects = new CountedTask[src.readShort()];
        for (int i = 0; i < effects.length; i++)
        {
            effects[i] = new CountedTask(src);
        }
        // statIndex, startIndex, endIndex and artifactIndex come as shorts, so -1 in the stream
        // means none.
        statIndex = src.readShort();
        retrains = src.readBoolean();
        safetyTimeMs = src.readLong();
        // heroType is a single signed byte.
        heroType = src.readByte();
        heroismMs = src.readLong();
        valueBonus = src.readInt();
        requiredSkills = new ZoneInfo[src.readShort()];
        for (int i = 0; i < requiredSkills.length; i++)
        {
            requiredSkills[i] = new ZoneInfo(src);
        }
        giveItems = new ItemRecord[src.readShort()];
        for (int i = 0; i < giveItems.length; i++)
        {
            giveItems[i] = new ItemRecord(src);
        }
        transferMap = src.readUTF();
        transferTo = src.readUTF();
        startIndex = src.readShort();
        endIndex = src.readShort();
        artifactIndex = src.readShort();
        removesArtifact = src.readBoolean();
        iconName = src.readUTF();
        // A leading boolean says whether the two-short level range follows. When it is false,
        // nothing more is read for the range.
        if (src.readBoolean())
        {
            levelRange = new short[]
            {
                src.readShort(),
                src.readShort()
            };
        }
        else
        {
            levelRange = null;
        }
        requiredAlias = src.readUTF();
        hint = src.readUTF();
        // The eight display flags follow in exactly this order.
        isActive = src.readBoolean();
        showRewardLabel = src.readBoolean();
        isVisible = src.readBoolean();
        isCompleted = src.readBoolean();
        showProgress = src.readBoolean();
        isHidden = src.readBoolean();
        showMap = src.readBoolean();
        checkTarget = src.readBoolean();
    }

    public final boolean isFreeFor(final QuestManager mgr)
    {
        // A repeatable quest is always free. Otherwise any non-null entry under toKey() means the
        // quest was done before.
        if (!allowRepeat && mgr.completedKeys.get(toKey()) != null)
        {
            return false;
        }
        return true;
    }

    /**
     * Full take-check. The quest must be free, player.level must lie within minLevel..maxLevel
     * inclusive, every condition must hold, and the manager must not already track this quest as a
     * target.
     */
    public final boolean isEligible(final Hero player, final QuestManager mgr)
    {
        // isFreeFor runs first, so a completed non-repeatable quest skips the condition checks and
        // the target search.
        return isFreeFor(mgr) &&
            (player.level <= maxLevel && player.level >= minLevel && meetsConditions(player, mgr)) &&
            (mgr.findByTarget(this) == null);
    }

    public final boolean isInRange(final Hero player, final QuestManager mgr)
    {
        // A looser test than isEligible: only the upper level bound plus meetsConditions, with no
        // repeat or target check.
        if (player.level > maxLevel)
        {
            return false;
        }
        return meetsConditions(player, mgr);
    }

    private boolean meetsConditions(final Hero player, final QuestManager mgr)
    {
        // Every test must pass, and the method returns false at the first failing one. The six
        // bounds are inclusive: with minX 10 and maxX 20, attackPower 10 and 20 pass but 21 does
        // not.
        if (player.attackPower <= maxX && player.attackPower >= minX &&
            player.defense <= maxY && player.defense >= minY &&
            player.bonus <= maxZ && player.bonus >= minZ)
        {
            boolean result = true;
            // An empty kind list accepts any race. Otherwise matching any one listed kind is
            // enough.
            if (allowedKinds.length > 0)
            {
                result = false;
                for (int i = 0; i < allowedKinds.length; i++)
                {
                    // == binds tighter than |, so this ORs in whether the race equals this entry.
                    // The non-short-circuit | scans the whole list.
                    result = result | player.race == allowedKinds[i];
                }
            }
            if (!result)
            {
                return false;
            }
            // Reset here so an empty stat list passes.
            result = true;
            if (statRequirements.length > 0)
            {
                result = false;
                for (int i = 0; i < statRequirements.length; i++)
                {
                    // >= binds tighter than |. Example: pairs {3,10} and {5,20} with slotTotals[3]
                    // = 12 and slotTotals[5] = 0 pass on the first pair. An index beyond
                    // slotTotals throws ArrayIndexOutOfBoundsException.
                    result = result | player.slotTotals[statRequirements[i][0]] >= statRequirements[i][1];
                }
            }
            if (!result)
            {
                return false;
            }
            // A null or empty alias skips the lookup.
            if (requiredAlias != null && requiredAlias.length() > 0)
            {
                if (mgr.findByName(requiredAlias) == null)
                {
                    return false;
                }
            }
            if (checkTarget)
            {
                // With no RuleSet, isComplete reads every target count as zero and fails any hero
                // requirement. This passes only when there is no hero, no resource with a positive
                // zone, no tool, skill or material with a positive level, and the gold, crystal
                // and item checks hold.
                if (!isComplete(player, null))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final boolean hasNoRequirements()
    {
        // True when the quest has no rewards and nothing to meet: no hero, resources, gold or
        // crystal minimum, tools or materials, and no items unless checkItems is off.
        // requiredSkills, options and effects are not considered.
        return (rewards.length == 0 &&
                !requiresHero &&
                resources.length == 0 &&
                minTicks <= 0 && minPoints <= 0 &&
                (!checkItems || items.length == 0) &&
                requiredTools.length == 0 &&
                requiredMaterials.length == 0);
    }

    public final int getScore(final Hero player)
    {
        // Room is limit plus any positive valueBonus minus idle. Example: cost 5, computeLimit 10,
        // valueBonus -3 (counted as 0) and countIdle 7 give 5 - (10 + 0 - 7) = 2 > 0, so the
        // result is 0.
        final int deficit = getCost() - (player.computeLimit() + Math.max(valueBonus, 0) - player.countIdle());
        if (deficit > 0)
        {
            return 0;
        }
        // Returns 1 when room suffices, an effect is active, and this quest grants heroism of
        // another type. A negative effectKind means none is active and falls through to -1.
        if (Player.defaultInstance.effectKind >= 0 && heroismMs > 0L && Player.defaultInstance.effectKind != heroType)
        {
            return 1;
        }
        return -1;
    }

    public final SequenceTask pickItem(final Hero player, final RuleSet ruleSet)
    {
        // pickBest runs before any check, even when a later test fails. Unlike isComplete, the
        // item test here is pickBest returning non-null rather than canAfford.
        final SequenceTask item = player.pickBest(items, true);
        if (player.gold < minTicks ||
            player.crystals < minPoints ||
            requiresHero && (ruleSet == null || !ruleSet.legacy) ||
            item == null ||
            !hasResources(ruleSet) ||
            !hasCounts(requiredTools, ruleSet == null ? null : ruleSet.bodyFlags) ||
            !hasCounts(requiredSkills, ruleSet == null ? null : ruleSet.statusFlags) ||
            !hasCounts(requiredMaterials, ruleSet == null ? null : ruleSet.itemFlags))
        {
            return null;
        }
        return item;
    }

    public final boolean isFailOnTime(final Hero player, final RuleSet ruleSet)
    {
        // Same tests as isComplete, except gold must be below minTicks. So this is true exactly
        // when gold is the only unmet requirement.
        if (player.gold < minTicks &&
            player.crystals >= minPoints &&
            (!requiresHero || ruleSet != null && ruleSet.legacy) &&
            player.canAfford(items, true) &&
            hasResources(ruleSet) &&
            hasCounts(requiredTools, ruleSet == null ? null : ruleSet.bodyFlags) &&
            hasCounts(requiredSkills, ruleSet == null ? null : ruleSet.statusFlags) &&
            hasCounts(requiredMaterials, ruleSet == null ? null : ruleSet.itemFlags))
        {
            return true;
        }
        return false;
    }

    public final boolean isFailOnPoints(final Hero player, final RuleSet ruleSet)
    {
        // Mirrors isFailOnTime for crystals: true when the crystal minimum is the only unmet
        // requirement.
        if (player.gold >= minTicks &&
            player.crystals < minPoints &&
            (!requiresHero || ruleSet != null && ruleSet.legacy) &&
            player.canAfford(items, true) &&
            hasResources(ruleSet) &&
            hasCounts(requiredTools, ruleSet == null ? null : ruleSet.bodyFlags) &&
            hasCounts(requiredSkills, ruleSet == null ? null : ruleSet.statusFlags) &&
            hasCounts(requiredMaterials, ruleSet == null ? null : ruleSet.itemFlags))
        {
            return true;
        }
        return false;
    }

    public final boolean isComplete(final Hero player, final RuleSet ruleSet)
    {
        // && stops at the first failure, so the cheap field comparisons run before the table
        // lookups. With a null RuleSet, target counts read as zero and any hero requirement fails.
        if (player.gold >= minTicks &&
            player.crystals >= minPoints &&
            (!requiresHero || ruleSet != null && ruleSet.legacy) &&
            player.canAfford(items, true) &&
            hasResources(ruleSet) &&
            hasCounts(requiredTools, ruleSet == null ? null : ruleSet.bodyFlags) &&
            hasCounts(requiredSkills, ruleSet == null ? null : ruleSet.statusFlags) &&
            hasCounts(requiredMaterials, ruleSet == null ? null : ruleSet.itemFlags))
        {
            return true;
        }
        return false;
    }

    public final Vector getProgressLines(final Hero player, final RuleSet ruleSet)
    {
        // Builds one short line per requirement group: hero, resources, tools, skills, materials,
        // items with options, then gold and crystals. Each amount is have/need with have clamped
        // to need. ruleSet must be non-null whenever the quest needs a hero or has resources,
        // tools, skills or materials, because those sections read its fields directly.
        Vector progress = new Vector();
        String s;
        {
            if (requiresHero)
            {
                // legacy picks one fixed line. Otherwise a non-negative sprites.id shows the
                // target's label, and a negative id shows a searching text.
                if (ruleSet.legacy)
                {
                    progress.addElement(GameUtils.replacePercent("Убит %", ruleSet.sprites.label));
                }
                else
                {
                    if (ruleSet.sprites.id >= 0)
                    {
                        progress.addElement(GameUtils.replacePercent("Убить %", ruleSet.sprites.label));
                    }
                    else
                    {
                        progress.addElement("Поиск цели");
                    }
                }
            }
            if (resources.length > 0)
            {
                s = "";
                {
                    for (int i = 0; i < resources.length; i++)
                    {
                        LocationInfo resource = resources[i];
                        // Example: counts 3 and 9 against zones 5 and 4 build "3/5 4/4 ", and the
                        // trailing space is cut below.
                        int count = RuleSet.lookupCount(resource.key, ruleSet.staticFlags);
                        s += Math.min(count, resource.zone) + "/" + resource.zone + " ";
                    }
                    if (s.length() > 0)
                    {
                        // Only the trailing space is cut. A non-empty resources array always
                        // produces text, so this line is always added.
                        s = "\u0366" + s.substring(0, s.length() - 1);
                    }
                    progress.addElement(s);
                }
            }
            if (requiredTools.length > 0)
            {
                s = "";
                {
                    for (int i = 0; i < requiredTools.length; i++)
                    {
                        ZoneInfo tool = requiredTools[i];
                        // Entries with level -1 are never shown, so the group can end up empty.
                        // That is why a second length test guards the add.
                        if (tool.level == -1)
                        {
                            continue;
                        }
                        int count = RuleSet.lookupCount(tool.name, ruleSet.bodyFlags);
                        s += Math.min(count, tool.level) + "/" + tool.level + " ";
                    }
                    if (s.length() > 0)
                    {
                        s = "\u0367" + s.substring(0, s.length() - 1);
                    }
                    if (s.length() > 0)
                    {
                        progress.addElement(s);
                    }
                }
            }
            if (requiredSkills.length > 0)
            {
                s = "";
                {
                    for (int i = 0; i < requiredSkills.length; i++)
                    {
                        ZoneInfo skill = requiredSkills[i];
                        if (skill.level == -1)
                        {
                            continue;
                        }
                        int count = RuleSet.lookupCount(skill.name, ruleSet.statusFlags);
                        s += Math.min(count, skill.level) + "/" + skill.level + " ";
                    }
                    if (s.length() > 0)
                    {
                        s = "\u029c\u029d" + s.substring(0, s.length() - 1);
                    }
                    if (s.length() > 0)
                    {
                        progress.addElement(s);
                    }
                }
            }
            if (requiredMaterials.length > 0)
            {
                s = "";
                {
                    for (int i = 0; i < requiredMaterials.length; i++)
                    {
                        ZoneInfo material = requiredMaterials[i];
                        if (material.level == -1)
                        {
                            continue;
                        }
                        int count = RuleSet.lookupCount(material.name, ruleSet.itemFlags);
                        s += Math.min(count, material.level) + "/" + material.level + " ";
                    }
                    if (s.length() > 0)
                    {
                        s = "\u0369" + s.substring(0, s.length() - 1);
                    }
                    if (s.length() > 0)
                    {
                        progress.addElement(s);
                    }
                }
            }
            try
            {
                // The records returned by resolveCosts are subtracted, by timestamp, from each
                // item's needed amount. An exception here or later drops the whole items line, but
                // lines added before it remain.
                ItemRecord[] reservedItems = player.resolveCosts(items, true);
                {
                    s = "";
                    final Hashtable reservedList = new Hashtable();
                    for (int i = 0; i < items.length; i++)
                    {
                        SequenceTask item = items[i];
                        int count = item.version;
                        for (int j = 0; j < reservedItems.length; j++)
                        {
                            final ItemRecord reserved = reservedItems[j];
                            if (item.timestamp == reserved.timestamp)
                            {
                                // Example: an item needing 5 with a matching record of 3 shows
                                // "2/5". Several matching records each subtract, and the result
                                // never goes below 0.
                                count = Math.max(0, count - reserved.version);
                            }
                        }
                        s += count + "/" + item.version + " ";
                        for (int j = 0; j < options.length; j++)
                        {
                            final TargetTask target = options[j];
                            if (target.timestamp == item.timestamp)
                            {
                                // Options sharing an item's timestamp are marked so the loop below
                                // skips them. The stored Object is only a presence marker.
                                reservedList.put(target, new Object());
                            }
                        }
                    }
                    int count;
                    for (int i = 0; i < options.length; i++)
                    {
                        final TargetTask target = options[i];
                        if (reservedList.get(target) != null)
                        {
                            continue;
                        }
                        // count is the largest version among this option and later unmarked
                        // options with the same timestamp. Later duplicates are not marked here,
                        // so each still gets its own entry on its own pass.
                        count = target.version;
                        for (int j = i + 1; j < options.length; j++)
                        {
                            final TargetTask other = options[j];
                            if (reservedList.get(other) != null)
                            {
                                continue;
                            }
                            if (other.timestamp == target.timestamp)
                            {
                                count = Math.max(count, other.version);
                            }
                        }
                        // A count of 0 or less shows only the player's total, with no target
                        // number.
                        if (count > 0)
                        {
                            s += player.totalFor(target.timestamp) + "/" + count + " ";
                        }
                        else
                        {
                            s += player.totalFor(target.timestamp) + " ";
                        }
                    }
                    if (s.length() > 0)
                    {
                        progress.addElement("\u0368" + s.substring(0, s.length() - 1));
                    }
                }
            }
            catch (Exception exception)
            {
                // Prints the trace and keeps the lines gathered so far.
                exception.printStackTrace();
            }
        }
        {
            // Gold and crystal minimums share one line, joined by a fixed conjunction when both
            // apply. Example: gold 30 against minTicks 50 shows 30/50.
            s = "";
            if (minTicks > 0)
            {
                s += (s.length() > 0 ? " и " : "") + "\u027c\u027d" + Math.min(player.gold, minTicks) + "/" + minTicks;
            }
            if (minPoints > 0)
            {
                s += (s.length() > 0 ? " и " : "") + "\u027e\u027f" + Math.min(player.crystals, minPoints) + "/" + minPoints;
            }
            if (s.length() > 0)
            {
                progress.addElement(s);
            }
        }
        return progress;
    }

    public final String getDescription(final Hero player, final RuleSet ruleSet)
    {
        // ruleSet decides the mode. With null, amounts appear as totals or through formatCount and
        // formatReward, and given and received items are listed. With a RuleSet, amounts become
        // clamped have/need pairs from its tables and remaining time is shown. Sections run in
        // fixed order, ending with the reward block.
        String s;
        s = "";
        String subj;
        {
            // The completion notice is checked only when a RuleSet is present.
            if (ruleSet != null && isComplete(player, ruleSet))
            {
                s += "Квест завершен, вернись за наградой!\n\n";
            }
            s += text + "\n\n";
            if (ruleSet == null && giveItems.length > 0)
            {
                subj = "";
                for (int i = 0; i < giveItems.length; i++)
                {
                    ItemRecord give = giveItems[i];
                    subj += (subj.length() > 0 ? ", " : "") + formatReward(player, give, give.version) + "\u035c" + give.label;
                }
                if (subj.length() > 0)
                {
                    s += GameUtils.replacePercent("Отдать %\n", subj);
                }
            }
            if (ruleSet == null && rewards.length > 0)
            {
                subj = "";
                for (int i = 0; i < rewards.length; i++)
                {
                    ItemRecord reward = rewards[i];
                    subj += (subj.length() > 0 ? ", " : "") + reward.version + "\u035c" + reward.label;
                }
                if (subj.length() > 0)
                {
                    s += GameUtils.replacePercent("Получить %\n", subj);
                }
            }
            {
                if (timeLimitMs >= 0)
                {
                    if (ruleSet == null)
                    {
                        // Whole minutes by integer division: 90000 ms gives 1.
                        s += GameUtils.replacePercent("за % минут\n", String.valueOf(timeLimitMs / 60000));
                    }
                    else
                    {
                        // Remaining time is ruleSet.timestamp minus the time elapsed since
                        // ruleSet.loadTime. Example: timestamp 600000 with 150000 ms elapsed gives
                        // 450000 / 60000 = 7. Past the limit the number turns negative.
                        s += GameUtils.replacePercent("Осталось % минут\n", String.valueOf((ruleSet.timestamp - (GameUtils.currentTime - ruleSet.loadTime)) / 60000L));
                    }
                }
            }
            if (requiresHero)
            {
                if (ruleSet == null)
                {
                    // The level band is player.level ± levelTolerance, with the lower end held at
                    // 1. Example: level 2 and tolerance 2 give 1 to 4.
                    s += GameUtils.replacePercents("Победить героя %\u0259% уровня\n", new String[]
                    {
                        String.valueOf(Math.max(1, player.level - levelTolerance)),
                        String.valueOf(player.level + levelTolerance)
                    });
                }
                else
                {
                    if (ruleSet.legacy)
                    {
                        s += GameUtils.replacePercent("% побежден\n", ruleSet.sprites.label);
                    }
                    else
                    {
                        if (ruleSet.sprites.id >= 0)
                        {
                            // sprites.amount appears in parentheses before the label. The extra
                            // line follows when sprites.done is false.
                            s += GameUtils.replacePercent("Победить %\n", "(" + ruleSet.sprites.amount + ")" + ruleSet.sprites.label);
                            if (!ruleSet.sprites.done)
                            {
                                s += "Сейчас вне игры, скоро будет найдена новая цель\n";
                            }
                        }
                        else
                        {
                            s += "Поиск противника...\n";
                        }

                    }
                }
            }
            if (resources.length > 0)
            {
                subj = "";
                for (int i = 0; i < resources.length; i++)
                {
                    LocationInfo resource = resources[i];
                    if (ruleSet == null)
                    {
                        subj += resource.zone + "\u035c" + resource.title + ", ";
                    }
                    else
                    {
                        int count = RuleSet.lookupCount(resource.key, ruleSet.staticFlags);
                        subj += Math.min(count, resource.zone) + "/" + resource.zone + "\u035c" + resource.title + ", ";
                    }
                }
                // Cuts the final ", " separator. The length guard keeps substring in range.
                if (subj.length() >= 2)
                {
                    subj = subj.substring(0, subj.length() - 2);
                }
                s += GameUtils.replacePercent("Убить %\n", subj);
            }
            if (resources.length > 0 || options.length > 0)
            {
                // Appended whenever resources or options exist, even if no later section prints
                // anything.
                s += "\u1000\u1001";
            }
            if (requiredTools.length > 0)
            {
                subj = "";
                for (int i = 0; i < requiredTools.length; i++)
                {
                    ZoneInfo tool = requiredTools[i];
                    if (tool.level == -1)
                    {
                        continue;
                    }
                    if (ruleSet == null)
                    {
                        // In the preview, a level of 1 shows the bare name, and any other level is
                        // prefixed to the name.
                        subj += (tool.level == 1 ? "" : tool.level + "\u035c") + tool.name + ", ";
                    }
                    else
                    {
                        int count = RuleSet.lookupCount(tool.name, ruleSet.bodyFlags);
                        if (tool.level == 1)
                        {
                            // With a RuleSet, a single-count entry gets a prefix only once its
                            // count is reached, and larger levels show clamped have/need. Example:
                            // level 3 with count 5 gives "3/3".
                            subj += (Math.min(count, tool.level) == 1 ? "\u0292\u0293" : "") + tool.name + ", ";
                        }
                        else
                        {
                            subj += Math.min(count, tool.level) + "/" + tool.level + "\u035c" + tool.name + ", ";
                        }
                    }
                }
                if (subj.length() >= 2)
                {
                    subj = subj.substring(0, subj.length() - 2);
                }
                // subj is empty when every entry had level -1, and then nothing is added.
                if (subj.length() > 0)
                {
                    s += GameUtils.replacePercent("%\n", subj);
                }
            }
            // Same layout as the tools, with counts read from statusFlags.
            if (requiredSkills.length > 0)
            {
                subj = "";
                for (int i = 0; i < requiredSkills.length; i++)
                {
                    ZoneInfo skill = requiredSkills[i];
                    if (skill.level == -1)
                    {
                        continue;
                    }
                    if (ruleSet == null)
                    {
                        subj += (skill.level == 1 ? "" : skill.level + "\u035c") + skill.name + ", ";
                    }
                    else
                    {
                        int count = RuleSet.lookupCount(skill.name, ruleSet.statusFlags);
                        if (skill.level == 1)
                        {
                            subj += (Math.min(count, skill.level) == 1 ? "\u0292\u0293" : "") + skill.name + ", ";
                        }
                        else
                        {
                            subj += Math.min(count, skill.level) + "/" + skill.level + "\u035c" + skill.name + ", ";
                        }
                    }
                }
                if (subj.length() >= 2)
                {
                    subj = subj.substring(0, subj.length() - 2);
                }
                if (subj.length() > 0)
                {
                    s += GameUtils.replacePercent("%\n", subj);
                }
            }
            // Same layout again, with counts read from itemFlags, under its own heading.
            if (requiredMaterials.length > 0)
            {
                subj = "";
                for (int i = 0; i < requiredMaterials.length; i++)
                {
                    ZoneInfo material = requiredMaterials[i];
                    if (material.level == -1)
                    {
                        continue;
                    }
                    if (ruleSet == null)
                    {
                        subj += (material.level == 1 ? "" : material.level + "\u035c") + material.name + ", ";
                    }
                    else
                    {
                        int count = RuleSet.lookupCount(material.name, ruleSet.itemFlags);
                        if (material.level == 1)
                        {
                            subj += (Math.min(count, material.level) == 1 ? "\u0292\u0293" : "") + material.name + ", ";
                        }
                        else
                        {
                            subj += Math.min(count, material.level) + "/" + material.level + "\u035c" + material.name + ", ";
                        }
                    }
                }
                if (subj.length() >= 2)
                {
                    subj = subj.substring(0, subj.length() - 2);
                }
                if (subj.length() > 0)
                {
                    s += GameUtils.replacePercent("Посетить %\n", subj);
                }
            }
            try
            {
                // Same subtraction by timestamp as in getProgressLines. Options matching an item
                // are appended to that item's text instead of being listed alone.
                ItemRecord[] reservedItems = player.resolveCosts(items, true);
                {
                    subj = "";
                    final Hashtable reservedList = new Hashtable();
                    for (int i = 0; i < items.length; i++)
                    {
                        SequenceTask item = items[i];
                        int count = item.version;
                        for (int j = 0; j < reservedItems.length; j++)
                        {
                            final ItemRecord reserved = reservedItems[j];
                            if (item.timestamp == reserved.timestamp)
                            {
                                count = Math.max(0, count - reserved.version);
                            }
                        }
                        if (ruleSet == null)
                        {
                            // The preview passes the full needed amount to formatReward. With a
                            // RuleSet the text is remaining/needed after subtraction.
                            subj += formatReward(player, item, item.version) + "\u035c" + item.label;
                        }
                        else
                        {
                            subj += count + "/" + item.version + "\u035c" + item.label;
                        }
                        boolean plural = true;
                        for (int j = 0; j < options.length; j++)
                        {
                            final TargetTask target = options[j];
                            if (target.timestamp == item.timestamp)
                            {
                                reservedList.put(target, new Object());
                                // The first matching option uses one connective and each further
                                // one another. plural is true only for the first.
                                subj += GameUtils.replacePercent(plural ? " из %" : " или %", target.description);
                                plural = false;
                                // A minLevel of 100000 or more counts as absent and adds no
                                // suffix.
                                if (target.minLevel < 100000)
                                {
                                    subj += GameUtils.replaceCharAll("($%)", '$', new String[]
                                    {
                                        GameUtils.formatDecimal(target.minLevel, 3)
                                    });
                                }
                            }
                        }
                        subj += ", ";
                    }
                    for (int i = 0; i < options.length; i++)
                    {
                        final TargetTask target = options[i];
                        if (reservedList.get(target) != null)
                        {
                            continue;
                        }
                        // count is the largest version among this option and later unmarked
                        // same-timestamp options. The loop below lists those as alternatives and
                        // marks them, so they are not listed again.
                        int count = target.version;
                        for (int j = i + 1; j < options.length; j++)
                        {
                            final TargetTask other = options[j];
                            if (reservedList.get(other) != null)
                            {
                                continue;
                            }
                            if (other.timestamp == target.timestamp)
                            {
                                count = Math.max(count, other.version);
                            }
                        }
                        // A count of 0 or less drops the target number.
                        if (count > 0)
                        {
                            if (ruleSet == null)
                            {
                                subj += formatReward(player, target, count) + "\u035c" + target.label;
                            }
                            else
                            {
                                subj += player.totalFor(target.timestamp) + "/" + count + "\u035c" + target.label;
                            }
                        }
                        else
                        {
                            if (ruleSet == null)
                            {
                                subj += target.label;
                            }
                            else
                            {
                                subj += player.totalFor(target.timestamp) + "\u035c" + target.label;
                            }
                        }
                        subj += GameUtils.replacePercent(" из %", target.description);
                        if (target.minLevel < 100000)
                        {
                            subj += GameUtils.replaceCharAll("($%)", '$', new String[]
                            {
                                GameUtils.formatDecimal(target.minLevel, 3)
                            });
                        }
                        for (int j = i + 1; j < options.length; j++)
                        {
                            final TargetTask other = options[j];
                            if (reservedList.get(other) != null)
                            {
                                continue;
                            }
                            if (other.timestamp == target.timestamp)
                            {
                                subj += GameUtils.replacePercent(" или %", other.description);
                                if (other.minLevel < 100000)
                                {
                                    subj += GameUtils.replaceCharAll("($%)", '$', new String[]
                                    {
                                        GameUtils.formatDecimal(other.minLevel, 3)
                                    });
                                }
                                reservedList.put(other, new Object());
                            }
                        }
                        subj += ", ";
                    }
                    // subj ends with ", " whenever it is non-empty, so cutting two characters
                    // removes exactly that separator.
                    if (!subj.equals(""))
                    {
                        subj = subj.substring(0, subj.length() - 2);
                        s += GameUtils.replacePercent("Добыть %\n", subj);
                    }
                }
            }
            catch (Exception exception)
            {
                // The exception text becomes part of the description, and the sections after it
                // still run.
                s += exception.toString() + "\r";
            }
        }
        {
            subj = "";
            if (minTicks > 0)
            {
                if (ruleSet == null)
                {
                    // The preview uses formatCount, which shows have/need only when showProgress
                    // is set.
                    subj += (subj.length() > 0 ? " и " : "") + formatCount(player.gold, minTicks) + "\u027c\u027d";
                }
                else
                {
                    subj += (subj.length() > 0 ? " и " : "") + Math.min(player.gold, minTicks) + "/" + minTicks + "\u027c\u027d";
                }
            }
            if (minPoints > 0)
            {
                if (ruleSet == null)
                {
                    subj += (subj.length() > 0 ? " и " : "") + formatCount(player.crystals, minPoints) + "\u027e\u027f";
                }
                else
                {
                    subj += (subj.length() > 0 ? " и " : "") + Math.min(player.crystals, minPoints) + "/" + minPoints + "\u027e\u027f";
                }
            }
            if (subj.length() > 0)
            {
                if (ruleSet == null)
                {
                    s += GameUtils.replacePercent("Собрать %\n", subj);
                }
                else
                {
                    s += GameUtils.replacePercent("Собрано %\n", subj);
                }
            }
        }
        {
            subj = "";
            // transferTo is shown only when transferMap is non-empty.
            if (transferMap.length() > 0)
            {
                subj += GameUtils.replacePercent("Перенесет в %\n", transferTo);
            }
            {
                boolean item = false;
                if (maxCoins > 0)
                {
                    // Example: maxStars 10 and maxCoins 25 show the two numbers joined by a
                    // separator glyph, while equal values show one number.
                    subj += maxCoins == maxStars ? String.valueOf(maxCoins) : maxStars + "\u0259" + maxCoins;
                    subj += "\u027c\u027d";
                    item = true;
                }
                if (maxTokens > 0)
                {
                    subj += (item ? " " : "") + maxTokens + "\u027e\u027f";
                    item = true;
                }
                if (maxXp > 0)
                {
                    subj += (item ? " " : "") + (maxXp == maxGems ? String.valueOf(maxXp) : maxGems + "\u0259" + maxXp) + "\u027a\u027b";
                    item = true;
                }
                // The currency line ends with a newline only when something was written to it.
                if (item)
                {
                    subj += "\n";
                }
            }
            // value stays 0 when statIndex is negative.
            int value = 0;
            if (statIndex >= 0)
            {
                value = player.tally[statIndex];
            }
            // boost is a long, so boost * minValue is computed in 64 bits. Example: tally 20 gives
            // boost 120, and with minValue 50 the shown number is formatDecimal(6000, 5).
            final long boost = value + 100;
            for (int i = 0; i < effects.length; i++)
            {
                final CountedTask effect = effects[i];
                // A minValue of 100000 or more counts as absent, so only the effect's own
                // description is shown.
                if (effect.minValue >= 100000)
                {
                    subj += effect.describe() + "\n";
                }
                else
                {
                    subj += GameUtils.replaceCharAll("$($%)\n", '$', new String[]
                    {
                        effect.describe(),
                        GameUtils.formatDecimal(boost * effect.minValue, 5)
                    });
                }
            }
            if (artifactIndex >= 0)
            {
                // artifactIndex must be a valid index into GameController.items.
                subj += GameUtils.replacePercent("Дает ауру %\n", GameController.items[artifactIndex].key);
            }
            if (removesArtifact)
            {
                subj += "Уберет ауру\n";
            }
            if (retrains)
            {
                subj += "Переобучение\n";
            }
            if (safetyTimeMs > 0)
            {
                subj += GameUtils.replacePercent("\u030e\u030fБезопасность на %\n", GameUtils.formatDuration(safetyTimeMs * 1000L));
            }
            if (heroismMs > 0)
            {
                // heroType must be a valid index into GameController.locations.
                subj += GameUtils.replacePercents("Героизм x% на %\n", new String[]
                {
                    GameController.locations[heroType],
                    GameUtils.formatDuration(heroismMs * 1000L)
                });
            }
            if (valueBonus > 0)
            {
                subj += GameUtils.replacePercent("Вместимость +%\n", String.valueOf(valueBonus));
            }
        }
        // The reward block is added only when some reward text exists. showRewardLabel decides
        // whether a heading comes first.
        if (subj.length() > 0)
        {
            if (showRewardLabel)
            {
                s += "Награда:\n" + subj;
            }
            else
            {
                s += subj;
            }
        }
        // trim once, then strip trailing separators
        s = s.trim();
        // trim already removes trailing newlines and spaces. The loop matters when cutting a comma
        // exposes a newline or carriage return, and it stops at any other character, including a
        // space.
        while (s.endsWith(",") || s.endsWith("\n") || s.endsWith("\r"))
        {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private String formatCount(int value, int expected)
    {
        // With showProgress the result is "min(value, expected)/expected", otherwise just
        // expected. Example: value 7 and expected 5 give "5/5".
        return (showProgress ? Math.min(value, expected) + "/" : "") + expected;
    }

    private String formatReward(final Hero player, final ItemRecord reward, int amount)
    {
        // Same layout as formatCount, with have taken from player.totalFor(reward.timestamp) and
        // clamped to amount.
        return (showProgress ? Math.min(amount, player.totalFor(reward.timestamp)) + "/" : "") + amount;
    }

    public final int[][] getStatRequirements()
    {
        // Collects one pair per distinct name: options first by label2 as {maxLevel, count}, then
        // resources by key as {x, y}. The first entry for a name wins, so a resource whose key
        // already came from an option is skipped. Pairs with both values negative are left out.
        // Returns null when nothing qualifies, and row order follows Hashtable enumeration, not
        // array order.
        final Hashtable statTable = new Hashtable();
        for (int i = 0; i < options.length; i++)
        {
            final TargetTask target = options[i];
            if (!statTable.containsKey(target.label2))
            {
                if (target.maxLevel >= 0 || target.count >= 0)
                {
                    statTable.put(target.label2, new int[]
                    {
                        target.maxLevel,
                        target.count
                    });
                }
            }
        }
        for (int i = 0; i < resources.length; i++)
        {
            final LocationInfo resource = resources[i];
            if (!statTable.containsKey(resource.key))
            {
                if (resource.x >= 0 || resource.y >= 0)
                {
                    statTable.put(resource.key, new int[]
                    {
                        resource.x,
                        resource.y
                    });
                }
            }
        }
        if (statTable.size() == 0)
        {
            return null;
        }
        final int[][] requirements = new int[statTable.size()][];
        int index = 0;
        for (Enumeration e = statTable.keys(); e.hasMoreElements(); )
        {
            // The keys are the label2 and key values, and they must be Strings for this cast. A
            // null key would already have thrown in put.
            requirements[index] = (int[]) statTable.get((String) e.nextElement());
            index++;
        }
        return requirements;
    }

    public final Pose getArtifact(final RuleSet ruleSet)
    {
        // Precedence: a granted artifact first, then removal, then the hero's conditions from the
        // RuleSet. The first two return the Pose from Player.defaultInstance.stats.copy() with its
        // kind changed.
        if (artifactIndex >= 0)
        {
            final Pose artifact = Player.defaultInstance.stats.copy();
            // The byte cast keeps only the low eight bits, so index 200 becomes -56.
            artifact.kind = (byte) artifactIndex;
            return artifact;
        }
        if (removesArtifact)
        {
            final Pose artifact = Player.defaultInstance.stats.copy();
            artifact.kind = -1;
            return artifact;
        }
        // A quest without a hero requirement, or any null link on the way to
        // ruleSet.sprites.conditions, gives null.
        if (ruleSet == null || !requiresHero || ruleSet.sprites == null || ruleSet.sprites.conditions == null)
        {
            return null;
        }
        return ruleSet.sprites.conditions;
    }

    public final int getCost()
    {
        // Sums MathUtil.ceilDiv(maxValue, threshold) over the non-hidden effects and is zero when
        // there are none. getScore compares this sum with the player's room.
        int cost = 0;
        for (int i = 0; i < effects.length; i++)
        {
            final CountedTask effect = effects[i];
            if (!effect.hidden)
            {
                cost += MathUtil.ceilDiv(effect.maxValue, effect.threshold);
            }
        }
        return cost;
    }

    private static boolean hasCounts(final ZoneInfo[] requirements, final Hashtable itemFlags)
    {
        // Each entry whose level is not -1 needs the count under its name to reach that level. The
        // count is 0 when the name is absent or the table is null. Example: level 2 with a table
        // value of 1 fails, and level 0 always passes.
        for (int i = 0; i < requirements.length; i++)
        {
            final ZoneInfo requirement = requirements[i];
            int count = 0;
            final Integer value = itemFlags == null ? null : (Integer) itemFlags.get(requirement.name);
            if (value != null)
            {
                count += value.intValue();
            }
            if (count < requirement.level && requirement.level != -1)
            {
                return false;
            }
        }
        return true;
    }

    private boolean hasResources(final RuleSet ruleSet)
    {
        // Like hasCounts, but keyed by resource.key in ruleSet.staticFlags, compared with zone,
        // and with no -1 skip. A null ruleSet reads every count as zero, so any positive zone
        // fails.
        for (int i = 0; i < resources.length; i++)
        {
            final LocationInfo resource = resources[i];
            int count = 0;
            final Integer value = ruleSet == null ? null : (Integer) ruleSet.staticFlags.get(resource.key);
            if (value != null)
            {
                count += value.intValue();
            }
            if (count < resource.zone)
            {
                return false;
            }
        }
        return true;
    }
}
