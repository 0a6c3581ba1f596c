/*
 * Represents a battle unit: its health, status timers, path state, bonus stats and drawing data,
 * built on Actor's position and size. The stream constructor sets defaults and then readState
 * fills every field in a fixed order, and copy writes the same state into another instance.
 * tickHit and tickMove turn accumulated thousandths into whole healing or damage, queue floating
 * labels, and kill the unit at zero health. draw paints the team marker, the body (through
 * ObjectTable or the Pose renderer, chosen by renderType), the health bar or number and the skill
 * icon, then calls drawEffects for effects, labels and status icons. attachAlt and absorb merge
 * another unit's health and stats into this one while keeping its health ratio, and getMask caches
 * bounds separately for each side.
 */
package app2;

import app.AssetRegistry;
import app.GameController;
import app.core.AnimSprite;
import app.core.BitmapFont;
import app.game.Actor;
import app.game.ObjectTable;
import app.game.Pose;
import app.game.Route;
import game.Motion;
import app.game.Viewport;
import app.battle.ItemInfo;
import app.battle.Label;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Unit extends Actor {
    public int offsetX;
    public int offsetY;
    /**
     * Set to 300 by setFacing together with the offsetX/offsetY nudge.
     */
    public long delay;
    /**
     * 0 draws the body from the ObjectTable tile at tileX/tileY, 1 draws it through the Pose
     * renderer; any other value draws no body, and getMask falls back to viewport-sized bounds.
     */
    private int renderType;
    public boolean highlighted;
    public int group;
    public int maxRange;
    public int minHeight;
    public int extra;
    private int tileX;
    private int tileY;
    public boolean frozen;
    public int index;
    public int ownerId;
    public String label;
    public boolean showHpBar;
    private int tierSeed;
    /**
     * hp changes through tickHit and tickMove; hpCap is derived in readState from maxHp and
     * hpBonus, and draw clamps the shown health to it.
     */
    public long hp;
    public long maxHp;
    public long hpCap;
    public int radius;
    /**
     * Health at the start of the current change run, or -1 for none; draw shows the gap between
     * this and the current health as a red or green segment.
     */
    public long lastHit;
    /**
     * startTimer resets this to 0; draw shrinks the change segment once it reaches 600 and empties
     * it at 1200.
     */
    public long idleTicks;
    public Options stats;
    public boolean dead;
    private boolean done;
    public boolean visible;
    public int animFrame;
    public long timeAccum;
    public boolean sleeping;
    /**
     * Facing: getMask keeps a separate cached mask for 0 and 1, draw flips the dying and corpse
     * sprites for 0, and any other value gives an all-zero mask.
     */
    public byte side;
    public short anchorX;
    public short anchorY;
    public short walkX;
    public short walkY;
    public Route path;
    public short aimX;
    public short aimY;
    public boolean flipped;
    public boolean collisionPending;
    public boolean shielded;
    public int spriteW;
    public int spriteH;
    /**
     * pixelX and pixelY are derived from this by setMoveTime, so the three must change together.
     */
    public long moveTime;
    public int pixelX;
    private int pixelY;
    public AnimationFrame aura;
    public boolean timed;
    public boolean paused;
    public int phase;
    public int seq;
    public int timerCount;
    public int startTick;
    public boolean stunned;
    public int stunTime;
    public int walkBlockTime;
    public int attackBlockTime;
    public int dashBlockTime;
    public int reductionTime;
    public int reduction;
    public int statB;
    public int statC;
    public int statD;
    public int statE;
    public int statF;
    public int statG;
    public boolean burning;
    public int burnStrength;
    public int burnTimer;
    public int poisonStrength;
    public int poisonTimer;
    public int regenStrength;
    public int regenTimer;
    public int effectE;
    public boolean hasPath;
    public int pathStep;
    public int pathLen;
    public int pathX;
    public int pathY;
    public int[] pathTarget;
    public short cellX;
    public short cellY;
    public int decayTimer;
    /**
     * Thousandths of damage not yet applied by tickMove.
     */
    private long hitAccum;
    /**
     * Thousandths of healing not yet applied by tickHit.
     */
    private long moveAccum;
    public int damageBonus;
    public int hpBonus;
    public int attackBonus;
    public int defenseBonus;
    public int hasteBonus;
    public int moveBonus;
    public int rangeBonus;
    public boolean hasAlt;
    public int altTime;
    public Unit altUnit;
    public boolean flinching;
    public long flinchTime;
    /**
     * ItemInfo entries placed by addEffect in rows of three and drawn by drawEffects.
     */
    public Vector effects;
    /**
     * Floating Label entries from addLabel; drawEffects draws and shifts them.
     */
    public Vector labels;
    /**
     * Index into AssetRegistry.unitInfos for the overlay animation drawn over the body; -1 means
     * none.
     */
    public int overlayIdx;
    public int overlayFrame;
    private byte overlayFlag;
    public int exitCell;
    /**
     * Compared with the roster level by compareTeam and by draw's health-bar thickness.
     */
    public int teamId;
    private int origX;
    /**
     * Row state for addEffect: lineX is the vertical position of the current row, lineSpan its
     * tallest image and lineH the width of its first image.
     */
    private int lineX;
    private int lineSpan;
    private int lineH;
    private Pose renderer;
    public static BitmapFont iconSheetA;
    public static BitmapFont iconSheetB;
    public static BitmapFont iconSheetC;
    /**
     * Bounds cached by getMask: A is for side 1 and B for side 0.
     */
    private int[] cachedMaskA;
    private int[] cachedMaskB;

    /**
     * Builds a blank unit with the given geometry; attachAlt uses it to hold a snapshot of this
     * unit before merging.
     */
    private Unit(short x, short y, short width, short height) {
        super(x, y, width, height);
        this.offsetX = 0;
        this.offsetY = 0;
        this.delay = 0L;
        this.highlighted = false;
        this.maxRange = 0;
        this.minHeight = -13;
        this.extra = 0;
        this.hp = 100L;
        this.maxHp = 100L;
        this.hpCap = 0L;
        this.radius = 1;
        this.lastHit = -1L;
        this.idleTicks = 0L;
        this.stats = new Options();
        this.animFrame = 0;
        this.timeAccum = 0L;
        this.sleeping = false;
        this.side = 0;
        this.anchorX = -1;
        this.anchorY = -1;
        this.walkX = 0;
        this.walkY = 0;
        this.path = new Route();
        this.aimX = 0;
        this.aimY = 0;
        this.flipped = false;
        this.collisionPending = false;
        this.shielded = false;
        this.spriteW = 0;
        this.spriteH = 0;
        this.aura = null;
        this.hasPath = false;
        this.pathStep = 0;
        this.pathX = 0;
        this.pathY = 0;
        this.pathTarget = new int[2];
        this.hitAccum = 0L;
        this.moveAccum = 0L;
        this.damageBonus = 0;
        this.hpBonus = 0;
        this.attackBonus = 0;
        this.defenseBonus = 0;
        this.hasteBonus = 0;
        this.moveBonus = 0;
        this.rangeBonus = 0;
        this.hasAlt = false;
        this.altTime = 0;
        this.altUnit = null;
        this.flinching = false;
        this.flinchTime = 0L;
        this.effects = new Vector();
        this.labels = new Vector();
        this.overlayIdx = -1;
        this.overlayFrame = 0;
        this.overlayFlag = (byte)0;
        this.lineX = 0;
        this.lineSpan = 0;
        this.lineH = 0;
        this.renderer = new Pose();
        this.cachedMaskA = null;
        this.cachedMaskB = null;
        // moveTime is still 0 at this point, so the call does not take setMoveTime's early exit
        // and also fills pixelX and pixelY for one full tile.
        this.setMoveTime(150L);
    }

    public Unit(DataInputStream stream) throws IOException {
        // Starts off-map at -1,-1 with the battle's search size; the defaults below match the
        // private constructor.
        super((short)-1, (short)-1, (short)Battle.searchWidth, (short)Battle.searchHeight);
        this.offsetX = 0;
        this.offsetY = 0;
        this.delay = 0L;
        this.highlighted = false;
        this.maxRange = 0;
        this.minHeight = -13;
        this.extra = 0;
        this.hp = 100L;
        this.maxHp = 100L;
        this.hpCap = 0L;
        this.radius = 1;
        this.lastHit = -1L;
        this.idleTicks = 0L;
        this.stats = new Options();
        this.animFrame = 0;
        this.timeAccum = 0L;
        this.sleeping = false;
        this.side = 0;
        this.anchorX = -1;
        this.anchorY = -1;
        this.walkX = 0;
        this.walkY = 0;
        this.path = new Route();
        this.aimX = 0;
        this.aimY = 0;
        this.flipped = false;
        this.collisionPending = false;
        this.shielded = false;
        this.spriteW = 0;
        this.spriteH = 0;
        this.aura = null;
        this.hasPath = false;
        this.pathStep = 0;
        this.pathX = 0;
        this.pathY = 0;
        this.pathTarget = new int[2];
        this.hitAccum = 0L;
        this.moveAccum = 0L;
        this.damageBonus = 0;
        this.hpBonus = 0;
        this.attackBonus = 0;
        this.defenseBonus = 0;
        this.hasteBonus = 0;
        this.moveBonus = 0;
        this.rangeBonus = 0;
        this.hasAlt = false;
        this.altTime = 0;
        this.altUnit = null;
        this.flinching = false;
        this.flinchTime = 0L;
        this.effects = new Vector();
        this.labels = new Vector();
        this.overlayIdx = -1;
        this.overlayFrame = 0;
        this.overlayFlag = (byte)0;
        this.lineX = 0;
        this.lineSpan = 0;
        this.lineH = 0;
        this.renderer = new Pose();
        this.cachedMaskA = null;
        this.cachedMaskB = null;
        this.setMoveTime(150L);
        this.x = -1;
        this.y = -1;
        this.dead = false;
        this.renderType = 0;
        this.phase = 0;
        this.stunned = false;
        // A null stream leaves a blank unit, which copy uses as a fresh target for nested alt
        // units.
        if (stream != null) {
            this.readState(stream);
        }

    }

    /**
     * Drops the pending health-change marker, so draw shows no change segment until startTimer
     * runs again.
     */
    private void resetTimers() {
        this.lastHit = -1L;
        this.idleTicks = 0L;
    }

    /**
     * Only the first call of a run records the health, so repeated hits add up: at hp 80, two hits
     * of 5 keep lastHit at 80 and the segment covers 10, while each call restarts the fade.
     */
    public final void startTimer() {
        if (this.lastHit < 0L) {
            this.lastHit = this.hp;
        }

        this.idleTicks = 0L;
    }

    public final void setOverlay(int animIndex, byte flag) {
        // A negative index is ignored and any current overlay keeps playing.
        if (animIndex < 0) {
        } else {
            this.overlayIdx = animIndex;
            this.overlayFrame = 0;
            // draw passes overlayFlag == 0 as the last drawAtTime argument.
            this.overlayFlag = flag;
        }
    }

    public final void shortenMove() {
        // Stops at 0; going through setMoveTime keeps pixelX and pixelY in step.
        if (this.moveTime > 0L) {
            this.setMoveTime(this.moveTime - 1L);
        }

    }

    public final void setMoveTime(long time) {
        // Returns early when nothing changes, so the pixel steps are not recomputed.
        if (this.moveTime == time) {
        } else {
            this.moveTime = time;
            // 150 maps to one full tile: with 16 pixels per tile, a moveTime of 75 gives a step of
            // 8.
            this.pixelX = (int)(this.moveTime * Battle.pixelPerTileX / 150L);
            this.pixelY = (int)(this.moveTime * Battle.pixelPerTileY / 150L);
        }
    }

    public final void attachAlt(Unit alt, int seq) {
        // Only the first attachment takes a snapshot, so later attachments keep the form from
        // before the first one. The fresh unit starts at 100 of 100, so its ratio is 1000 and the
        // snapshot gets this unit's full maxHp.
        if (!this.hasAlt) {
            this.altUnit = new Unit(this.x, this.y, this.width, this.height);
            this.altUnit.absorb(this, true);
        }

        // seq is stored as altTime.
        this.altTime = seq;
        this.hasAlt = true;
        // The alt's maxHp is added to this unit's maxHp, and its stats replace this unit's except
        // blockChance and critDamage, which are summed.
        this.absorb(alt, false);
    }

    /**
     * Keeps the health ratio across the merge, with tile, render type, stats, renderer and group
     * taken from the other unit. maxHp must not be zero because it is the divisor.
     */
    public final void absorb(Unit unit, boolean replaceHp) {
        this.tileX = unit.tileX;
        this.tileY = unit.tileY;
        this.renderType = unit.renderType;
        // Ratio in thousandths: 50 of 100 gives 500. Adding a maxHp of 60 makes it 160 with hp 80,
        // and replacing it with 60 gives hp 30.
        long hpRatio = this.hp * 1000L / this.maxHp;
        if (replaceHp) {
            this.maxHp = unit.maxHp;
        } else {
            this.maxHp += unit.maxHp;
        }

        this.hp = this.maxHp * hpRatio / 1000L;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }

        // The change bar is cleared because the old lastHit no longer matches the new scale.
        this.resetTimers();
        // The other unit's stats are copied so the two units don't share one Options object.
        Options stats = unit.stats.copy();
        if (!replaceHp) {
            stats.blockChance += this.stats.blockChance;
            stats.critDamage += this.stats.critDamage;
        }

        this.stats = stats;
        this.renderer = unit.renderer.copy();
        this.group = unit.group;
    }

    public final int calcDefense(int offset) {
        // ObjectTable.maxUp gives the height above the unit's anchor for its current render data;
        // labels, effect rows and status icons are all placed relative to it.
        int cellHeight = ObjectTable.maxUp(this.renderType, this.tileX, this.tileY, this.renderer);
        return cellHeight + offset;
    }

    /**
     * Health labels are positioned from calcDefense: x is half of calcDefense(0) and y is
     * calcDefense(-8). Mode 1 is passed for healing and 0 for damage.
     */
    private void addLabel(byte mode, String text, Sprite iconImg, Sprite iconSheet) {
        int labelY = this.calcDefense(0);
        int labelX = labelY / 2;
        labelY = this.calcDefense(-8);
        this.labels.addElement(new Label(mode, text, iconImg, null, labelX, labelY));
    }

    public final void addEffect(Sprite image) {
        if (this.effects.size() == 0) {
            // The first effect starts a row three pixels past the sprite's top.
            this.lineX = this.calcDefense(-3);
            this.lineSpan = image.getHeight();
            this.lineH = image.getWidth();
        } else if (this.effects.size() % 3 == 0) {
            this.lineX -= this.lineSpan;
            this.lineSpan = image.getHeight();
            this.lineH = image.getWidth();
        }

        // The row height grows to the tallest image added to it.
        if (image.getHeight() > this.lineSpan) {
            this.lineSpan = image.getHeight();
        }

        // effects are laid out three per row
        ItemInfo info = null;
        // Slot 0 is centred on lineH, slot 1 sits to its left and slot 2 to its right. With a
        // first image 10 wide, slot 0 is at -5, a 12-wide slot 1 at -17 and slot 2 at 5.
        switch(this.effects.size() % 3) {
        case 0: 
            info = new ItemInfo(image, -this.lineH / 2, this.lineX);
            break;
        case 1: 
            info = new ItemInfo(image, -this.lineH / 2 - image.getWidth(), this.lineX);
            break;
        case 2: 
            info = new ItemInfo(image, this.lineH / 2, this.lineX);
        }

        this.effects.addElement(info);
    }

    /**
     * Gives draw a small nudge through offsetX and offsetY: up two pixels and one pixel left when
     * reverse is true, right otherwise.
     */
    public final void setFacing(boolean reverse) {
        this.delay = 300L;
        this.offsetY = -2;
        if (reverse) {
            this.offsetX = -1;
        } else {
            this.offsetX = 1;
        }

    }

    /**
     * The action time is scaled by -hasteBonus through Battle.scaleByPercent, but it is never less than
     * baseRange plus rangeBonus.
     */
    public final long getMinTime() {
        // The scaled value is stats.hp passed to Battle.scaleByPercent with the negated
        // hasteBonus, and the floor is Battle.pauseMs plus Battle.minTurns.
        return Math.max(Battle.scaleByPercent(this.stats.hp, -this.hasteBonus), Battle.pauseMs + Battle.minTurns);
    }

    public final void setPath(int[] path, int steps) {
        // Only the first two entries of path are used, so it must hold at least two.
        this.pathTarget[0] = path[0];
        this.pathTarget[1] = path[1];
        this.pathLen = steps;
        this.pathStep = 0;
        this.pathX = 0;
        this.pathY = 0;
        this.hasPath = true;

        this.pathStep = 0;
        this.pathX = 0;
        this.pathY = 0;
        // A step count of zero or less leaves no active path.
        if (this.pathLen <= 0) {
            this.hasPath = false;
        }

        this.path.skipToEnd();
    }

    /**
     * Healing accumulates in thousandths, and only whole points are applied: a delta of 2500 heals
     * 2 and leaves 500 for the next tick. startTimer runs before hp changes so the bar can show
     * the gain. Health is capped at maxHp scaled by hpBonus, the same value readState stores in hpCap.
     * Dead units ignore the call.
     */
    public final void tickHit(long delta, Sprite hitIcon) {
        if (this.dead) {
        } else {
            // Healing is kept in moveAccum, the same field readState loads and copy carries over.
            this.moveAccum += delta;
            long heal = this.moveAccum / 1000L;
            if (heal > 0L) {
                this.moveAccum %= 1000L;
                this.addLabel(((byte)1), String.valueOf(heal), hitIcon, null);
                this.startTimer();
                this.hp += heal;
                long cap = Battle.scaleByPercent(this.maxHp, this.hpBonus);
                if (this.hp > cap) {
                    this.hp = cap;
                }
            } else if (hitIcon != null) {
                // Below one whole point, the icon is still shown as a label without text.
                this.addLabel(((byte)1), null, hitIcon, null);
            }
        }
    }

    public final void tickMove(Battle battle, long delta, Sprite moveIcon) {
        if (this.dead) {
        } else {
            // Damage is kept in hitAccum, in thousandths: a delta of 1500 applies 1 point and
            // leaves 500.
            this.hitAccum += delta;
            if (this.hitAccum < 0L) {
                this.hitAccum = -this.hitAccum;
                this.hitAccum = -this.hitAccum;
            }

            long dmg = this.hitAccum / 1000L;
            Progress playerData;
            // A highlighted unit whose owner's Progress has rank 0 or less loses Battle.stunTime
            // experience on each positive delta, whether or not a whole point of damage is
            // applied.
            if (this.highlighted && delta > 0L && (playerData = battle.getUnitType(this.ownerId)).rank <= 0) {
                playerData.addXp(-Battle.stunTime);
            }

            if (dmg > 0L) {
                this.hitAccum %= 1000L;
                this.addLabel(((byte)0), String.valueOf(dmg), moveIcon, null);
                this.startTimer();
                this.hp -= dmg;
                // Health is clamped at 0 and the unit is killed with leaveBattle set, so the
                // battle selects its exitCell.
                if (this.hp <= 0L) {
                    this.hp = 0L;
                    this.kill(battle, true);
                }
            } else if (moveIcon != null) {
                this.addLabel(((byte)0), null, moveIcon, null);
            }
        }
    }

    /**
     * tickHit and tickMove ignore a dead unit, and draw switches it to the dying animation and
     * corpse.
     */
    public final void kill(Battle battle, boolean leaveBattle) {
        this.markDead();
        if (leaveBattle && battle != null) {
            battle.selectUnit(this.exitCell);
        }

    }

    private void markDead() {
        this.dead = true;
        // Restarts the frame so draw plays the dying animation from its start.
        this.animFrame = 0;
    }

    // Draws an effect moving from the source position towards the target over the range time.
    public static void drawArc(Painter g, int t, int effectId, int dx, int dy,
                               int delay, int sx, int sy, int dir, int tx, int ty, int height) {
        // Nothing is drawn for a negative effect id or before the delay has passed.
        if (effectId < 0) {
        } else if (t < delay) {
        } else {
            int duration;
            // The flight lasts Battle.rangeLimit minus the delay; a duration of zero or less draws
            // nothing, which also avoids dividing by zero.
            if ((duration = Battle.rangeLimit - delay) <= 0) {
            } else {
                t -= delay;
                int shiftX = 0;
                int shiftY = dy;
                // dir 0 shifts the start right by dx and dir 1 shifts it left; other values give
                // no horizontal shift. dy always applies.
                switch(dir) {
                    case 0: { shiftX = dx; break; }
                    case 1: { shiftX = -dx; break; }
                }

                int distX = tx - (sx + shiftX);
                // The effect aims at the middle of the target's height.
                int distY = ty + height / 2 - (sy + shiftY);
                boolean towardsRight = distX > 0;
                // Progress is clamped at the duration, so the effect stays on the target
                // afterwards. With distX 100 and duration 400, t 100 puts it 25 pixels along.
                int curX = sx + shiftX + distX * Math.min(t, duration) / duration;
                int curY = sy + shiftY + distY * Math.min(t, duration) / duration;
                AnimSprite sprite = AssetRegistry.unitInfos[Battle.unitLayers[effectId]];
                sprite.drawAtTime(g, t, false, curX - sprite.halfWidth, curY - sprite.halfHeight, towardsRight);
            }
        }
    }

    /**
     * Draws effect icons only while alive, then every label, then the status icon column.
     */
    private void drawEffects(Painter g, int worldX, int worldY, Battle battle) {
        if (!this.dead) {
            for(int i = this.effects.size() - 1; i >= 0; --i) {
                ItemInfo info = (ItemInfo)this.effects.elementAt(i);
                // Only entries with a countdown of 0 are drawn.
                switch(info.countdown) {
                    case 0: {
                        Sprite image = info.image;
                        int rise;
                        // An effect holds still for its first 1000 frames, then rises linearly and
                        // reaches speed at duration. Speed 10, duration 2000 and frame 1500 give a
                        // rise of 5, so duration must not be 1000 once frame reaches it.
                        if(info.frame < 1000) {
                            rise = 0;
                        } else {
                            rise = info.speed * (info.frame - 1000) / (info.duration - 1000);
                        }
                        g.drawAligned(image, worldX + info.x, worldY + info.y - rise, 36);
                        break;
                    }
                }
            }
        }

        int count = this.labels.size();
        int i = 0;
        while(i < count) {
            Label entry;
            // updateAndDraw returns how far the earlier labels must move so they don't overlap
            // this one.
            int shift = (entry = (Label)this.labels.elementAt(i)).updateAndDraw(GameController.mapViewport, g, worldX, worldY);
            if(shift != 0) {
                // push the earlier labels along
                int j = i - 1;
                while(j >= 0) {
                    Label earlier = (Label)this.labels.elementAt(j);
                    earlier.endY += shift;
                    --j;
                }
            }
            ++i;
        }

        if(!this.dead) {
            // Only the stun, reduction, walk-block and attack-block icons are counted, with a 1-pixel
            // gap between icons and none after the last: two icons of 8 give 17.
            int total = 0;
            if(this.stunned) {
                total = 0 + AssetRegistry.headIcon.getHeight();
                ++total;
            }

            if(this.reductionTime > 0) {
                total += AssetRegistry.protectionIcon.getHeight();
                ++total;
            }

            if(this.walkBlockTime > 0) {
                total += AssetRegistry.standIcon.getHeight();
                ++total;
            }

            if(this.attackBlockTime > 0) {
                total += AssetRegistry.regenIcon.getHeight();
                ++total;
            }

            total = total > 0 ? total - 1 : total;
            int iconsHeight = total;
            // Icons are drawn in a column starting at the unit's lower bound from
            // ObjectTable.minDown, from iconY downwards.
            int iconX = ObjectTable.minDown(this.renderType, this.tileX, this.tileY, this.renderer);
            int iconY = this.calcDefense(3);
            // The column starts high enough for the counted icons to fit above the anchor:
            // calcDefense(3) of -10 with a height of 17 moves the start to -17.
            if(-iconY < iconsHeight) {
                iconY = -iconsHeight;
            }

            if(this.stunned) {
                g.drawAligned(AssetRegistry.headIcon, worldX + iconX, worldY + iconY, 0);
                iconY += AssetRegistry.headIcon.getHeight();
            }

            if(this.reductionTime > 0) {
                g.drawAligned(AssetRegistry.protectionIcon, worldX + iconX, worldY + iconY, 0);
                iconY += AssetRegistry.protectionIcon.getHeight();
            }

            if(this.walkBlockTime > 0) {
                g.drawAligned(AssetRegistry.standIcon, worldX + iconX, worldY + iconY, 0);
                iconY += AssetRegistry.standIcon.getHeight();
            }

            if(this.attackBlockTime > 0) {
                g.drawAligned(AssetRegistry.regenIcon, worldX + iconX, worldY + iconY, 0);
                iconY += AssetRegistry.regenIcon.getHeight();
            }

            // Burning, poison, regen and skill icons are drawn below the counted ones but are not
            // part of iconsHeight.
            if(this.burning) {
                g.drawAligned(AssetRegistry.acidIcon, worldX + iconX, worldY + iconY, 0);
                iconY += AssetRegistry.acidIcon.getHeight();
            }

            if(this.poisonStrength != 0) {
                g.drawAligned(AssetRegistry.poisonIcon, worldX + iconX, worldY + iconY, 0);
                iconY += AssetRegistry.poisonIcon.getHeight();
            }

            if(this.regenStrength != 0) {
                g.drawAligned(AssetRegistry.regenIcon, worldX + iconX, worldY + iconY, 0);
                iconY += AssetRegistry.regenIcon.getHeight();
            }

            // A highlighted unit whose owner's Progress has groups also shows the stop-skill icon.
            if(this.highlighted) {
                Progress progress = battle.getUnitType(this.ownerId);
                if(progress != null) {
                    if(progress.groups.size() > 0) {
                        g.drawAligned(AssetRegistry.stopSkillIcon, worldX + iconX, worldY + iconY, 0);
                        iconY += AssetRegistry.stopSkillIcon.getHeight();
                    }
                }
            }
        }
    }

    /**
     * Index of the dying animation in AssetRegistry.unitInfos; draw's corpse choice follows the
     * same highlighted flag.
     */
    private int getSpriteIndex() {
        if(this.highlighted) {
            return 35;
        }

        return 4;
    }

    /**
     * Returns -1 when there is no roster, 2 for units whose ownerId matches the roster kind
     * (checked first), 0 for the roster's team and 1 otherwise. draw maps these to marker images
     * 14, 13 and 12 and draws none for -1.
     */
    public final int compareTeam(Battle battle) {
        if (battle.getRoster() == null) {
            return -1;
        } else if (this.ownerId == battle.getRoster().kind) {
            return 2;
        } else if (this.teamId == battle.getRoster().level) {
            return 0;
        } else {
            return 1;
        }
    }

    public final void draw(Painter g, int skillIndex, Battle battle) {
        // The setFacing nudge is included here, but the dead branch draws at plain x and y.
        int worldX = this.x + this.offsetX;
        int worldY = this.y + this.offsetY;
        if (!this.dead) {
            if(battle != null) {
                int relation = this.compareTeam(battle);
                switch(relation) {
                    case 0: {
                        AssetRegistry.dataItems[13].drawAnchored(g, worldX, worldY, 0);
                        break;
                    }
                    case 1: {
                        AssetRegistry.dataItems[12].drawAnchored(g, worldX, worldY, 0);
                        break;
                    }
                    case 2: {
                        AssetRegistry.dataItems[14].drawAnchored(g, worldX, worldY, 0);
                        break;
                    }
                }
            }

            int offsetX = 0;
            int offsetY = 0;
            // A flinching unit is drawn one pixel up and one pixel sideways, toward its facing
            // side.
            if(this.flinching) {
                switch(this.side) {
                    case 0: {
                        offsetX = -1;
                        offsetY = -1;
                        break;
                    }
                    case 1: {
                        offsetX = 1;
                        offsetY = -1;
                        break;
                    }
                }
            }

            int spriteHeight = 0;
            switch(this.renderType) {
                case 0: {
                    int lift = 0;
                    int frame = 0;
                    // Precedence matches getIconType: timed units alternate frames every 333 of
                    // timerCount, sleeping ones bob up 2 pixels every other 200 of timeAccum, and
                    // the rest alternate frames every 333 of timeAccum.
                    if(this.timed) {
                        if(this.timerCount / 333 % 2 == 1) {
                            frame = 1;
                        }
                    }
                    else if(this.sleeping) {
                        if((this.timeAccum / 200L % 2L) == 0L) {
                            lift = -2;
                        }
                    }
                    else if(this.timeAccum / 333L % 2L == 1L) {
                        frame = 1;
                    }

                    ObjectTable.draw(g, worldX + offsetX, worldY, this.tileX, this.tileY, this.side, lift + (offsetY - this.offset), frame);
                    // Entry 2 of the bounds is the sprite height, used below to place the overlay
                    // and the skill icon.
                    spriteHeight = ObjectTable.getBounds(this.tileX, this.tileY, this.side)[2];
                    break;
                }
                case 1: {
                    Pose pose = this.renderer;
                    byte facing = this.side;
                    byte iconType = this.getIconType();
                    long timer = this.getTimer();
                    boolean animate = !this.timed;
                    // The flinch lift is combined with Actor's offset to give a vertical shift.
                    short lift = ((short)(offsetY - this.offset));
                    Pose.drawAll(g, pose.layers, pose.kind, worldX + offsetX, worldY, facing, iconType, timer, animate, lift, false);
                    spriteHeight = this.renderer.getExtents(this.side, Motion.IDLE, false)[2];
                }
            }

            if(this.overlayIdx >= 0) {
                AnimSprite overlay = AssetRegistry.unitInfos[this.overlayIdx];
                // The overlay is centred halfway up the body.
                overlay.drawAtTime(g, this.overlayFrame, false, worldX - overlay.halfWidth, worldY - spriteHeight / 2 - overlay.halfHeight, this.overlayFlag == 0);
            }

            // Units with no battle, or on the roster's team, get a 2-pixel bar, and others get 1
            // pixel.
            int enemy = battle == null || this.teamId == battle.getRoster().level ? 0 : 1;
            int barBase = worldY + ObjectTable.maxUp(this.renderType, this.tileX, this.tileY, this.renderer);
            // Shown health is clamped to 0..hpCap, and hpMax is at least 1 so the divisions below
            // cannot divide by zero.
            long shownHp = Math.max(0L, Math.min(this.hp, this.hpCap));
            if(this.showHpBar) {
                g.setColor(0);
                int barH = enemy != 0 ? 1 : 2;
                g.fillRect(worldX - 10, barBase - barH, 20, barH);
                long hpMax = Math.max(this.hpCap, 1L);
                int green;
                int red;
                // Above half, red fades in from 0: 75 of 100 gives red 64. At or below half, green
                // fades out: 25 of 100 gives green 127.
                if(shownHp > hpMax / 2L) {
                    green = 255;
                    red = Math.max(0, ((int)(-shownHp * 255L / hpMax + 255L)));
                }
                else {
                    red = 255;
                    green = Math.max(0, ((int)((shownHp * 255L << 1) / hpMax)));
                }

                g.setColorRgb(red, green, 0);
                // Filled width runs from 1 to 20 pixels: 50 of 100 gives 1 + 9 = 10.
                int fillW = Math.max(0, ((int)(1L + 19L * shownHp / hpMax)));
                int barX = worldX - 10;
                int barY = barBase - barH;
                g.fillRect(barX, barY, fillW, barH);
                if(this.lastHit >= 0L) {
                    int changeW = Math.max(0, ((int)(1L + 19L * Math.abs(this.lastHit - shownHp) / hpMax)));
                    // After 600 idle ticks the change segment shrinks linearly and is empty at
                    // 1200; at 900 it is half width.
                    if(this.idleTicks >= 600L) {
                        changeW = (int)(changeW * (600L - (this.idleTicks - 600L)) / 600L);
                    }

                    // A loss shows as a red segment after the fill; a gain shows as a green
                    // segment ending at the fill's edge.
                    if(this.lastHit >= shownHp) {
                        g.setColorRgb(213, 28, 13);
                        g.fillRect(barX + fillW, barY, changeW, barH);
                    }
                    else {
                        g.setColorRgb(18, 121, 15);
                        g.fillRect(barX + fillW - changeW, barY, changeW, barH);
                    }
                }

                g.setColor(0xFFFFFF);
                // A white one-pixel marker at the fill edge, one pixel taller than the bar at top
                // and bottom.
                g.fillRect(barX + fillW - 1, barY - 1, 1, barH + 2);
            }
            else {
                // Without a bar, the clamped health is drawn as digits.
                GameController.digitFont.draw(g, String.valueOf(shownHp), worldX - 10, barBase - GameController.fontHeight + 3);
            }

            if (battle != null) {
                if(this.highlighted) {
                    if(this.ownerId == battle.getRoster().kind) {
                        // The skill icon is shown only for a highlighted unit owned by the
                        // roster's kind. A missing skillIcons entry falls back to the unit
                        // animation found through Battle.unitLayers, drawn 2 pixels above the
                        // sprite.
                        if(skillIndex >= 0) {
                            Sprite skillSprite;
                            if((skillSprite = AssetRegistry.skillIcons[skillIndex]) != null) {
                                g.drawAligned(skillSprite, worldX, worldY - spriteHeight - 2, 33);
                            }
                            else {
                                int layer = Battle.unitLayers[skillIndex];
                                AssetRegistry.unitInfos[layer].draw(g, 0, worldX - AssetRegistry.unitInfos[layer].halfWidth, worldY - spriteHeight - 2 - AssetRegistry.unitInfos[layer].frameHeight);
                            }
                        }
                    }
                }
            }

            this.drawEffects(g, worldX, worldY, battle);
        }
        else {
            // The dying animation plays over marker image 1 until it finishes; after that the
            // static corpse is drawn, mirrored with transform 2 for side 0.
            if(!AssetRegistry.unitInfos[this.getSpriteIndex()].isFinished(this.animFrame)) {
                AssetRegistry.dataItems[1].drawAnchored(g, this.x, this.y, 0);
                AnimSprite dying = AssetRegistry.unitInfos[this.getSpriteIndex()];
                dying.drawAtTime(g, this.animFrame, false, this.x - dying.halfWidth, this.y - dying.frameHeight + 9, this.side == 0);
            }
            else {
                Sprite corpse = this.highlighted ? AssetRegistry.deadHero : AssetRegistry.deadMob;
                g.drawTransformed(corpse, 0, 0, corpse.getWidth(), corpse.getHeight(), this.side == 0 ? 2 : 0, this.x - corpse.getWidth() / 2, this.y - corpse.getHeight() + 9);
            }

            // Once dead, drawEffects skips effects and status icons, so only labels keep drawing.
            this.drawEffects(g, worldX, worldY, battle);
        }
    }

    /**
     * Uses the same clock as the renderType 0 branch of draw: timerCount when timed, timeAccum
     * otherwise.
     */
    private long getTimer() {
        if (this.timed) {
            return (long)this.timerCount;
        } else {
            return this.timeAccum;
        }
    }

    private byte getIconType() {
        if (this.timed) {
            return Motion.MOVING;
        } else if (this.sleeping) {
            return Motion.ALT;
        } else {
            return Motion.IDLE;
        }
    }

    /**
     * Returns the cached array itself, so callers share it. The cache is filled on first use for
     * each side and is not rebuilt here when the render data changes.
     */
    public final int[] getMask() {
        if(this.side == 1) {
            if(this.cachedMaskA == null) {
                switch(this.renderType) {
                    case 0: {
                        this.cachedMaskA = ObjectTable.getBounds(this.tileX, this.tileY, this.side);
                        break;
                    }
                    case 1: {
                        this.cachedMaskA = this.renderer.getExtents(this.side, Motion.IDLE, false);
                        break;
                    }
                    default: {
                        this.cachedMaskA = new int[]{Viewport.halfWidth, Viewport.halfWidth, Viewport.height, 0};
                    }
                }
            }

            return this.cachedMaskA;
        }
        if(this.side == 0) {
            if(this.cachedMaskB == null) {
                switch(this.renderType) {
                    case 0: {
                        this.cachedMaskB = ObjectTable.getBounds(this.tileX, this.tileY, this.side);
                        break;
                    }
                    case 1: {
                        this.cachedMaskB = this.renderer.getExtents(this.side, Motion.IDLE, false);
                        break;
                    }
                    default: {
                        this.cachedMaskB = new int[]{Viewport.halfWidth, Viewport.halfWidth, Viewport.height, 0};
                    }
                }
            }

            return this.cachedMaskB;
        }

        // A side other than 0 or 1 gets a new all-zero mask on each call.
        return new int[4];
    }

    /**
     * Delegates the hit test to the tile table or to the Pose renderer at the unit's current
     * motion and timer; other render types always report true.
     */
    public final boolean canPass(int handle, int anchor) {
        switch(this.renderType) {
            case 0: {
                return ObjectTable.canMove(handle, anchor, this.tileX, this.tileY, this.side, 0, 0, false);
            }
            case 1: {
                return this.renderer.isTransparentAt(handle, anchor, this.side, this.getIconType(), this.getTimer(), !this.timed, false, 0, false);
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Fields are read in this exact order with these exact widths, so any change here shifts every
     * field after it. hpCap is not stored but derived at the end from maxHp and hpBonus, and lastHit
     * and idleTicks are always reset rather than read.
     */
    private void readState(DataInputStream stream) throws IOException {
        this.exitCell = stream.readInt();
        this.highlighted = stream.readBoolean();
        this.teamId = stream.readInt();
        this.hp = stream.readLong();
        this.phase = stream.readInt();
        this.timed = stream.readBoolean();
        this.paused = stream.readBoolean();
        this.action = stream.readInt();
        this.elapsed = stream.readInt();
        this.height = stream.readShort();
        this.width = stream.readShort();
        this.halfWidth = stream.readShort();
        this.halfHeight = stream.readShort();
        // A flag byte says whether an aura record follows.
        if(stream.readBoolean()) {
            this.aura = new AnimationFrame(stream);
        }
        else {
            this.aura = null;
        }

        // Route layout: the index, a count, then that many x,y short pairs.
        this.path.index = stream.readShort();
        this.path.points.removeAllElements();
        short count = stream.readShort();
        int i = 0;
        while(i < count) {
            this.path.points.addElement(new short[]{stream.readShort(), stream.readShort()});
            ++i;
        }

        this.aimX = stream.readShort();
        this.aimY = stream.readShort();
        this.flipped = stream.readBoolean();
        this.collisionPending = stream.readBoolean();
        this.shielded = stream.readBoolean();
        this.spriteW = stream.readShort();
        this.spriteH = stream.readShort();
        // moveTime is assigned directly and the pixel steps are read, not recomputed by
        // setMoveTime.
        this.moveTime = (long)stream.readShort();
        this.pixelX = stream.readShort();
        this.pixelY = stream.readShort();
        this.anchorX = stream.readShort();
        this.anchorY = stream.readShort();
        this.walkX = stream.readShort();
        this.walkY = stream.readShort();
        // Stored as a long but kept as an int.
        this.startTick = (int)stream.readLong();
        this.moveAccum = stream.readLong();
        this.hitAccum = stream.readLong();
        this.pathX = stream.readInt();
        this.pathY = stream.readInt();
        this.pathLen = stream.readInt();
        this.pathStep = stream.readInt();
        this.hasPath = stream.readBoolean();
        this.walkBlockTime = stream.readInt();
        this.attackBlockTime = stream.readInt();
        this.dashBlockTime = stream.readInt();
        this.stunTime = stream.readInt();
        this.stunned = stream.readBoolean();
        this.burning = stream.readBoolean();
        this.burnStrength = stream.readInt();
        this.burnTimer = stream.readInt();
        this.poisonStrength = stream.readInt();
        this.poisonTimer = stream.readInt();
        this.regenStrength = stream.readInt();
        this.regenTimer = stream.readInt();
        this.effectE = stream.readInt();
        this.pathTarget[0] = stream.readInt();
        this.pathTarget[1] = stream.readInt();
        this.reductionTime = stream.readInt();
        this.reduction = stream.readInt();
        this.statB = stream.readInt();
        this.statC = stream.readInt();
        this.statD = stream.readInt();
        this.statE = stream.readInt();
        this.statF = stream.readInt();
        this.statG = stream.readInt();
        this.seq = stream.readInt();
        this.timerCount = stream.readInt();
        // Coordinates are stored as ints and narrowed to short.
        this.x = ((short)stream.readInt());
        this.y = ((short)stream.readInt());
        this.renderType = stream.readInt();
        this.group = stream.readInt();
        this.maxRange = stream.readShort();
        this.minHeight = stream.readShort();
        this.extra = stream.readShort();
        this.tileX = stream.readInt();
        this.tileY = stream.readInt();
        this.index = stream.readInt();
        this.ownerId = stream.readInt();
        this.tierSeed = stream.readInt();
        // This second health read is the value that remains.
        this.hp = stream.readLong();
        this.maxHp = stream.readLong();
        // These fields go into the Options object created by the constructor rather than a new
        // one.
        Options stats = this.stats;
        DataInputStream data = stream;
        stats.rangeMin[0] = data.readInt();
        stats.rangeMin[1] = data.readInt();
        stats.rangeMax[0] = data.readInt();
        stats.rangeMax[1] = data.readInt();
        stats.hp = data.readInt();
        stats.mp = data.readInt();
        stats.attack = data.readInt();
        stats.defense = data.readInt();
        stats.speed = data.readInt();
        stats.burn = data.readInt();
        stats.stun = data.readInt();
        stats.blockChance = data.readInt();
        stats.critDamage = data.readInt();
        stats.lifesteal = data.readInt();
        stats.thorns = data.readInt();
        stats.regen = data.readInt();
        stats.silenced = data.readBoolean();
        stats.invulnerable = data.readBoolean();
        stats.ignoreArmour = data.readBoolean();
        stats.enabled = data.readBoolean();
        this.radius = stream.readInt();
        // Clears the change marker so a loaded unit starts with no change segment.
        this.resetTimers();
        this.damageBonus = stream.readInt();
        this.hpBonus = stream.readInt();
        this.attackBonus = stream.readInt();
        this.defenseBonus = stream.readInt();
        this.hasteBonus = stream.readInt();
        this.moveBonus = stream.readInt();
        this.rangeBonus = stream.readInt();
        this.label = stream.readUTF();
        this.frozen = stream.readBoolean();
        this.showHpBar = stream.readBoolean();
        this.dead = stream.readBoolean();
        this.animFrame = stream.readInt();
        this.done = stream.readBoolean();
        this.timeAccum = stream.readLong();
        this.sleeping = stream.readBoolean();
        this.side = stream.readByte();
        // The renderer reads its own record here, so its position in the stream is fixed.
        this.renderer.load(stream);
        this.hasAlt = stream.readBoolean();
        this.altTime = stream.readInt();
        if(stream.readBoolean()) {
            // The nested alt unit reads its full record recursively from the same stream.
            this.altUnit = new Unit(stream);
        }
        else {
            this.altUnit = null;
        }

        this.hpCap = Battle.scaleByPercent(this.maxHp, this.hpBonus);
        // origX starts as a copy of exitCell.
        this.origX = this.exitCell;
    }

    /**
     * Copies all state into target and returns it. effects and labels are appended, not cleared,
     * so target should be fresh, such as new Unit(null).
     */
    public final Unit copy(Unit target) throws IOException {
        target.elapsed = this.elapsed;
        target.action = this.action;
        target.halfWidth = this.halfWidth;
        target.halfHeight = this.halfHeight;
        target.x = this.x;
        target.y = this.y;
        target.height = this.height;
        target.width = this.width;
        target.offset = this.offset;
        target.offsetX = this.offsetX;
        target.offsetY = this.offsetY;
        target.delay = this.delay;
        target.renderType = this.renderType;
        target.highlighted = this.highlighted;
        target.group = this.group;
        target.maxRange = this.maxRange;
        target.minHeight = this.minHeight;
        target.extra = this.extra;
        target.tileX = this.tileX;
        target.tileY = this.tileY;
        target.frozen = this.frozen;
        target.index = this.index;
        target.ownerId = this.ownerId;
        target.label = this.label;
        target.showHpBar = this.showHpBar;
        target.tierSeed = this.tierSeed;
        target.hp = this.hp;
        target.maxHp = this.maxHp;
        target.hpCap = this.hpCap;
        target.radius = this.radius;
        target.idleTicks = this.idleTicks;
        target.lastHit = this.lastHit;
        target.stats = this.stats.copy();
        target.dead = this.dead;
        target.animFrame = this.animFrame;
        target.done = this.done;
        target.visible = this.visible;
        target.timeAccum = this.timeAccum;
        target.sleeping = this.sleeping;
        target.side = this.side;
        target.anchorX = this.anchorX;
        target.anchorY = this.anchorY;
        target.walkX = this.walkX;
        target.walkY = this.walkY;
        // Aura, stats, renderer, labels, alt unit and masks are copied rather than shared.
        target.aura = this.aura == null ? null : this.aura.copy();
        Route source = this.path;
        Route route = new Route();
        route.index = source.index;
        int i = 0;
        while(i < source.points.size()) {
            // A new Route is built, but its short[] pairs are the same arrays as in the source.
            route.points.addElement(source.points.elementAt(i));
            ++i;
        }

        target.path = route;
        target.aimX = this.aimX;
        target.aimY = this.aimY;
        target.flipped = this.flipped;
        target.collisionPending = this.collisionPending;
        target.shielded = this.shielded;
        target.spriteW = this.spriteW;
        target.spriteH = this.spriteH;
        target.moveTime = this.moveTime;
        target.pixelX = this.pixelX;
        target.pixelY = this.pixelY;
        target.timed = this.timed;
        target.paused = this.paused;
        target.phase = this.phase;
        target.seq = this.seq;
        target.timerCount = this.timerCount;
        target.startTick = this.startTick;
        target.stunned = this.stunned;
        target.stunTime = this.stunTime;
        target.walkBlockTime = this.walkBlockTime;
        target.attackBlockTime = this.attackBlockTime;
        target.dashBlockTime = this.dashBlockTime;
        target.reductionTime = this.reductionTime;
        target.reduction = this.reduction;
        target.statB = this.statB;
        target.statC = this.statC;
        target.statD = this.statD;
        target.statE = this.statE;
        target.statF = this.statF;
        target.statG = this.statG;
        target.burning = this.burning;
        target.burnStrength = this.burnStrength;
        target.burnTimer = this.burnTimer;
        target.poisonStrength = this.poisonStrength;
        target.poisonTimer = this.poisonTimer;
        target.regenStrength = this.regenStrength;
        target.regenTimer = this.regenTimer;
        target.effectE = this.effectE;
        target.hasPath = this.hasPath;
        target.pathStep = this.pathStep;
        target.pathLen = this.pathLen;
        target.pathX = this.pathX;
        target.pathY = this.pathY;
        // The target's existing pathTarget array is filled in place.
        target.pathTarget[0] = this.pathTarget[0];
        target.pathTarget[1] = this.pathTarget[1];
        target.cellX = this.cellX;
        target.cellY = this.cellY;
        target.decayTimer = this.decayTimer;
        target.hitAccum = this.hitAccum;
        target.moveAccum = this.moveAccum;
        target.damageBonus = this.damageBonus;
        target.hpBonus = this.hpBonus;
        target.attackBonus = this.attackBonus;
        target.defenseBonus = this.defenseBonus;
        target.hasteBonus = this.hasteBonus;
        target.moveBonus = this.moveBonus;
        target.rangeBonus = this.rangeBonus;
        target.hasAlt = this.hasAlt;
        target.altTime = this.altTime;
        // Nested alt units are copied recursively into new blank units.
        target.altUnit = this.altUnit == null ? null : this.altUnit.copy(new Unit(null));
        target.flinching = this.flinching;
        target.flinchTime = this.flinchTime;
        for(int k = 0; k < this.effects.size(); ++k){
            Vector effects = target.effects;
            ItemInfo original = (ItemInfo)this.effects.elementAt(k);
            // Each effect entry is rebuilt field by field; the image itself is shared.
            ItemInfo info = new ItemInfo(null, 0, 0);
            info.image = original.image;
            info.y = original.y;
            info.x = original.x;
            info.speed = original.speed;
            info.duration = original.duration;
            info.frame = original.frame;
            info.countdown = original.countdown;
            effects.addElement(info);
        }

        int i2 = 0;
        while(i2 < this.labels.size()) {
            target.labels.addElement(((Label)this.labels.elementAt(i2)).copy());
            ++i2;
        }

        target.overlayIdx = this.overlayIdx;
        target.overlayFrame = this.overlayFrame;
        target.overlayFlag = this.overlayFlag;
        target.exitCell = this.exitCell;
        target.teamId = this.teamId;
        target.origX = this.origX;
        target.lineX = this.lineX;
        target.lineSpan = this.lineSpan;
        target.lineH = this.lineH;
        target.renderer = this.renderer.copy();
        if(this.cachedMaskA == null) {
            target.cachedMaskA = null;
        }
        else {
            target.cachedMaskA = new int[this.cachedMaskA.length];
            System.arraycopy(this.cachedMaskA, 0, target.cachedMaskA, 0, this.cachedMaskA.length);
        }

        if(this.cachedMaskB == null) {
            target.cachedMaskB = null;
        }
        else {
            target.cachedMaskB = new int[this.cachedMaskB.length];
            System.arraycopy(this.cachedMaskB, 0, target.cachedMaskB, 0, this.cachedMaskB.length);
        }

        return target;
    }
}
