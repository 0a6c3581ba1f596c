package app2;

import app.AssetRegistry;
import app.GameController;
import app.Dust;

import app.core.AnimSprite;
import app.core.Camera;
import app.core.GameUtils;
import app.core.LehmerRandom;
import app.core.MathUtil;

import app.battle.BattleScreen;
import app.battle.BattleSprite;
import app.battle.ItemInfo;
import app.battle.Label;
import app.battle.PooledSprite;
import app.battle.TargetMarker;

import app.game.Route;
import app.game.SpriteList;
import app.game.TileMap;
import app.game.Viewport;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

/**
 * Deterministic battle simulation: units, projectiles, queued command batches
 * and rollback with replay when real commands arrive for predicted steps.
 */
public final class Battle {
	// height factor of a jump arc
	public static int jumpFactor = 30;
	// how long a dead unit stays before it is removed
	public static int tickMs = 50 * 30;
	/**
	 * Per mille of the minimum attack time a new unit starts with; see placeUnit.
	 */
	public static int stepMs = 50 * 18;
	public static int maxWaitMs = 50 * 400;
	// attack time after which the hit lands
	public static int rangeLimit = 400;
	// total duration of one attack
	public static int pauseMs = 50 * 10;
	public static int[] xOffsets;
	public static int[] yOffsets;
	// minimum time between two full snapshots handed out
	public static int turnLength = 50 * 24;
	public static int minTurns = 50 * 1;
	// experience granted per regeneration period
	public static int regenXp = 50;
	/**
	 * Period of hero XP in ms, used by applyRegen.
	 */
	public static int maxDistance = 50 * 60;
	public static int minScale = 100,
			maxScale = 1000, scaleStep = 1000;
	/**
	 * Indexed by the owner's tier clamped to 1..2.
	 */
	public static int[] effectIds =
			new int[] { 0, 9, 10, 11 };
	public static int[] effectSizes =
			new int[] { 100, 200, 300 };
	public static int[] effectTimes =
			new int[] { 100, 200, 300 };
	public static int[] effectColors =
			new int[] { 0x7f7f7f, 0xffff00, 0xff0000 };
	/**
	 * XP for each hit landed by a hero.
	 */
	public static int xpGain = 50;
	public static int logLimit = 10;
	public static int spawnDelay, spawnLimit,
		spawnStep;
	public static int[][] baseRadius;
	public static int minCost,
			maxCost, costStep;
	// radius to scan for nearby allies and enemies
	public static int nearbyRadius;
	public static int burnPeriod, knockbackScale;
	public static int idleLimit;
	public static int poisonPeriod;
	public static int regenPeriod;
	public static int decayDivisor;
	public static int retryLimit;
	public static int staleLimit;
	public static int spawnCap;
	public static int delayBase, delayRange;
	public final static int[] unitLayers = { 1, 2, 3, 5, 7, 15, 14,
			17, 19, 21, 23, 24, 16, 20, 22, 25, 26, 27, 18,
			28, 29, 30, 31, 32, 33, 34 },
			tileEffects = { 36, -1, 36, -1, -1, 36, 36, -1, -1,
					-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
					-1, 38, 37, -1, -1, -1, -1 };
	public final static int[] swapOrder = { 1, 0 };
	// size passed to pathfinding collision scans
	public static int searchHeight;
	public static int searchWidth;

	public static int bonusTime;
	public static int bonusCap;
	public static int bonusLimit;
	// pixels of one 150 ms move step, scaled by Unit.setMoveTime
	public static int pixelPerTileX, pixelPerTileY;
	// XP an owner loses per damage tick of its hero while its rank timer is zero
	public static int stunTime;

	/** Set when a null command batch is received. */
	private boolean battleOver = false;
	/** Tile map used for pathfinding. */
	private TileMap map;
	/** Fallback X position when no path is found. */
	private int startX;
	/** Fallback Y position when no path is found. */
	private int startY;
	/** Last id handed out to a placed unit. */
	private int turnIndex = -1;
	/** Battle phase; only phase 3 advances the simulation. */
	private int state = 3;
	/** Deterministic random generator. */
	private LehmerRandom random;
	/** Progress records keyed by owner id. */
	private Hashtable unitTypes = new Hashtable();
	/** Local player's roster. */
	private EntryGroup header;
	/** Local player's own Progress record in the unitTypes map. */
	private Progress localType;
	/** Player's highlighted unit; null if not present. */
	private Unit playerUnit = null;
	/** Units keyed by id. */
	private Hashtable unitsById = new Hashtable();
	/** All units for iteration. */
	private Vector unitList = new Vector();
	/** Recent map events, at most ten. */
	private Vector events = new Vector();
	/** Simulated time; grows by 50 each step. */
	private int turnCounter;
	/**
	 * Wall-clock time up to which steps have been run; -1 until the first tick.
	 */
	public long lastTime = -1L;
	/** Number of executed simulation steps. */
	private int stepCount = 0;
	/** Number of predicted steps and of steps since the snapshot. */
	private int restoreCount = 0, restoreSteps = 0;
	/** Snapshot taken before the first predicted step. */
	private Battle savedBattle = null;
	/** Queue of command batches waiting to be processed. */
	private Vector pendingCommands = new Vector();
	/** Active projectiles. */
	private Vector effects = new Vector();
	private boolean autoPlay = true;
	/** Shared synchronization lock. */
	private final Object lock;
	/** Steps left to run at half step length while catching up. */
	private int backlog = 0;
	/** Ring buffer of recent queue sizes used to measure the backlog. */
	private int[] backlogHistory = new int[10];
	/** Current write position in the backlogHistory ring buffer. */
	private int backlogIndex = 0;

	/**
	 * Creates a battle, reading its state from the stream when one is given.
	 *
	 * @param map    the tile map.
	 * @param stream the serialized battle state, or null for an empty battle.
	 * @param lock   shared synchronization lock.
	 */
	public Battle(TileMap map, DataInputStream stream, Object lock)
			throws IOException {
		this.map = map;
		this.lock = lock;
		// restore saved state if provided
		if (stream != null) {
			readState(stream);
		}
	}

	// scales a value by (100000 + percent) / 100000; negative percents divide so the sign is kept
	public static long scaleByPercent(long value, int percent) {
		if (value == 0L) {
			return 0L;
		}
		// Example: 200 with 50000 gives 300, while 200 with -50000 gives 200 * 100000 / 150000 =
		// 133, so equal positive and negative percents are not inverses. A positive value never
		// drops below 1 and a negative value never rises above -1.
		if (value > 0L) {
			if (percent < 0L) return Math.max(1L,
					value * 100000L / (100000 - percent));
			else return value * (percent + 100000) / 100000L;
		} else if (percent < 0L) return Math.min(-1L,
				value * 100000L / (100000 - percent));
		else return value * (percent + 100000) / 100000L;
	}

	/**
	 * Places a new unit for a player at the given position and registers it.
	 *
	 * @param prog   the owner's progress data.
	 * @param unit   the unit instance to initialize.
	 * @param pos    coordinates of the spawn position.
	 */
	private void placeUnit(Progress prog, Unit unit, int[] pos) {

		// Ids come from turnIndex and are never reused within a battle; exitCell holds the id.
		turnIndex++;
		unit.teamId = prog.slot;
		unit.exitCell = turnIndex;
		unit.frozen = prog.slot == 1;
		unit.index = prog.slot;
		unit.ownerId = prog.kind;
		// Stun resistance is copied to startTick, which applyAbility uses.
		unit.startTick = prog.tiers[13];
		// A new unit starts with stepMs per mille of its minimum attack time. With getMinTime
		// 2000, phase is 1800, so the unit can attack 200 ms later.
		unit.phase = (int) (unit.getMinTime() * stepMs / 1000L);
		// -2 means no group is set. A count of 0 becomes 1 for visible stats and 2 otherwise.
		if (unit.group == -2) {
			unit.group = prog.count;
			if (unit.group == 0
					&& unit.stats.silenced)
				unit.group = 1;
			else if (unit.group == 0)
				unit.group = 2;
		}

		// even slots face one way, odd slots the other
		unit.side = prog.slot % 2 == 0 ? (byte) 0 : (byte) 1;
		unit.x = (short) pos[0];
		unit.y = (short) pos[1];
		if (unit.highlighted
				&& unit.ownerId == header.kind) {
			playerUnit = unit;
		}

		// add to lookup table and list
		unitsById.put(unit.exitCell, unit);
		unitList.addElement(unit);
	}

	/**
	 * Appends a map event and keeps only the ten most recent ones.
	 *
	 * @param tileX     horizontal position of the event.
	 * @param tileY     vertical position of the event.
	 * @param useSprite whether the event's animation is active.
	 * @param frame     direction byte of the event.
	 * @param large     event flag.
	 */
	private void recordEvent(short tileX, short tileY,
							 boolean useSprite,
							 byte frame, boolean large
	) {
		events.addElement(new MapObject(tileX, tileY,
				useSprite, frame, large));
		if (events.size() > 10) {
			events.removeElementAt(0);
		}
	}

	/**
	 * Runs as many simulation steps as the elapsed time allows.
	 * Steps are 50 ms long, 25 ms while a backlog is being worked off.
	 */
	public final void tick() {
		synchronized (lock) {
			switch (state) {
				case 3 : {
					// lastTime is set on the first tick, so no time is owed before it.
					if (this.lastTime == -1L) {
						this.lastTime = GameUtils.currentTime;
					}
					final long now = GameUtils.currentTime;
					long elapsed =
							now - this.lastTime;
					// While backlog lasts, each 50 ms step costs only 25 ms of wall time, so
					// queued batches are worked off twice as fast.
					int step = this.backlog > 0
							? 25 : 50;
					// Time below one step carries over to the next tick. A step that waits still
					// consumes its slice.
					while (elapsed >= step) {
						this.lastTime += step;
						elapsed -= step;
						if (this.backlog > 0) {
							this.backlog--;
						}
						step = this.backlog > 0
								? 25 : 50;
						if (!this.stepBattle(50)) {
						}
					}
				}
			}
		}
	}

	/**
	 * Advances the simulation by one 50 ms step, using the next queued command
	 * batch or, when none is queued, a predicted empty batch.
	 */
	private boolean stepBattle(int elapsed) {
		TileArray batch;

		// With no real batch queued, the step runs on a predicted empty batch so the game keeps
		// moving; handleRestore later checks the prediction against the real batches.
		if (pendingCommands.size() == 0) {
			if (battleOver) {
				batch = new TileArray(
						new Section[0]);
			} else if (restoreCount >= 10) {
				// too many predicted steps: wait for real commands
				return false;
			} else if (restoreCount < 0) {
				// A negative restoreCount makes the step wait without running, counting up toward
				// zero.
				restoreCount++;
				return false;
			} else {
				boolean ok = true;

				// snapshot before the first predicted step
				if (restoreCount == 0) {
					// The copy must exist before the first predicted step runs. A failed copy
					// skips the step instead of predicting with no way back.
					try {
						Battle copy = new Battle(map,
								null, lock);
						copyStateTo(copy);
						savedBattle = copy;
						restoreSteps = 0;
					} catch (Exception e) {
						e.printStackTrace();
						ok = false;
					}
				}

				if (!ok) {
					return false;
				}
				batch = new TileArray(
						new Section[0]);
				restoreCount++;
			}
		} else {
			batch = (TileArray) pendingCommands.elementAt(0);
			pendingCommands.removeElementAt(0);

			if (batch == null) {
				// end marker
				battleOver = true;
				batch = new TileArray(
						new Section[0]);
			}

			// A real batch ends any wait count below zero; a positive count is left for
			// handleRestore to resolve.
			if (restoreCount <= 0) {
				restoreCount = 0;
			}
		}

		// The batch is visited four times, with 0 to 3, at fixed points of the step. Moving a
		// visit changes what its commands see and breaks agreement with replays.
		batch.visitByType(this, 0);

		int delta = 50;

		// progress timers
		Enumeration roster =
				this.unitTypes.elements();
		while (roster.hasMoreElements()) {
			Progress prog = (Progress) roster.nextElement();

			if (prog.rank > 0) {
				prog.rank -= delta;
				if (prog.rank <= 0) {
					prog.rank = 0;
				}
			}

			// The loop runs backwards so removing an entry does not skip the next one. entry[0] is
			// the remaining time of an entry added by applyAbility.
			for (int k = prog.groups.size() - 1; k >= 0; k--) {
				int[] entry = (int[]) prog.groups.elementAt(k);
				entry[0] -= delta;
				if (entry[0] <= 0) {
					prog.groups.removeElementAt(k);
				}
			}
		}

		// roster entry cooldowns
		Enumeration itemEnum =
				this.header.entries.elements();
		while (itemEnum.hasMoreElements()) {
			ObjectData item = (ObjectData) itemEnum.nextElement();
			if (item.minValue > 0) {
				item.minValue = Math.max(0, item.minValue - delta);
			}
		}

		// turnCounter is simulated time and advances by 50 even when the step took only 25 ms of
		// wall time.
		turnCounter += 50;

		batch.visitByType(this, 1);

		int delta2 = 50;

		Battle world = this;
		// These are reset every step and set again only by the local player's highlighted unit, so
		// with no such unit they stay 0.
		world.header.rank = 0;
		world.header.flags = 0;

		Enumeration unitEnum =
				world.unitList.elements();
		while (unitEnum.hasMoreElements()) {
			Unit unit =
					(Unit) unitEnum.nextElement();
			for (int idx = unit.effects.size()
					- 1; idx >= 0; idx--) {
				ItemInfo fx = (ItemInfo) unit.effects.elementAt(idx);
				boolean done;
				// An effect is kept for one more step after reaching its lifetime and removed on
				// the next.
				if (fx.frame >= fx.duration) done = true;
				else {
					fx.frame += delta2;
					if (fx.frame > fx.duration)
						fx.frame = fx.duration;
					done = false;
				}

				if (done) {
					unit.effects.removeElementAt(idx);
				}
			}

			for (int idx = unit.labels.size()
					- 1; idx >= 0; idx--) {
				Label lbl = (Label) unit.labels.elementAt(idx);
				boolean done;
				// drawX serves as the label's age here, capped at 1400 ms.
				if (lbl.drawY >= 1400) done = true;
				else {
					lbl.drawY += delta2;
					if (lbl.drawY > 1400)
						lbl.drawY = 1400;
					done = false;
				}

				if (done) {
					unit.labels.removeElementAt(idx);
				}
			}

			// Process overlay animation
			if (unit.overlayIdx
					>= 0) {
				unit.overlayFrame += delta2;
				if (AssetRegistry.unitInfos[unit.overlayIdx].isFinished(
						unit.overlayFrame
				)) {
					unit.overlayIdx = -1;
				}
			}

			// status marker expires after 1200 ms
			if (unit.lastHit >= 0L) {
				unit.idleTicks += (long) delta2;
				if (unit.idleTicks >= 1200L) {
					unit.lastHit = -1L;
				}
			}

			if (!unit.dead) {
				// flinching lasts 120 ms after the last hit, which resets flinchTime.
				if (unit.flinching) {
					unit.flinchTime += (long) delta2;
					if (unit.flinchTime
							>= 120L) {
						unit.flinching = false;
					}
				}

				// Position offsets are cleared once delay runs out.
				unit.delay -= (long) delta2;
				if (unit.delay <= 0L) {
					unit.delay = 0L;
					unit.offsetX = 0;
					unit.offsetY = 0;
				}
			}

			// roster counts around the player's unit
			if (unit.highlighted
					&& unit.ownerId == world.header.kind) {
				int[] counts =
						world.countNeighbours(unit);
				world.header.rank = counts[0];
				world.header.flags = counts[1];
			}

			unit.offset = 0;
			unit.collisionPending = false;
			unit.shielded = false;

			if (unit.hasAlt) {
				unit.altTime -= delta2;
				if (unit.altTime <= 0) {
					if (unit.hasAlt) {
						unit.altTime = 0;
						unit.hasAlt = false;
						unit.absorb(
								unit.altUnit,
								true
						);
						unit.altUnit = null;
					}
				}
			}

			// release a pending ability once its target is in cast range
			if (unit.aura != null) {
				// With castRange 0 the ability is released at once. Otherwise the squared distance
				// is compared, using the target's current position while the target exists.
				boolean release = true;
				if (unit.aura.data.castRange > 0) {
					release = false;
					int destX = unit.aura.destX;
					int destY = unit.aura.destY;
					Unit target;
					if (unit.aura.targetId >= 0
							&&
							(target =
									world.getUnit(unit.aura.targetId)
							) != null) {
						destX = target.x;
						destY = target.y;
					}
					int dx = destX - unit.x;
					int dy = destY - unit.y;
					if (dx * dx + dy * dy
							<= unit.aura.data.castRange
							* unit.aura.data.castRange) {
						release = true;
					}
				}

				if (release) {
					AnimationFrame aura;
					if ((aura = unit.aura) != null) {
						unit.aura = null;
						// If the aimed unit no longer exists, the ability is dropped: aura is
						// already cleared and nothing is queued.
						Unit target =
								world.getUnit(aura.targetId);
						if (aura.targetId < 0
								|| target != null) {
							if (target != null) {
								aura.destX = target.x;
								aura.destY = target.y;
							}

							// The destination is clamped to the last reachable point between the
							// caster and the aim.
							int[] pos = world.findPathFrom(
									unit, aura.destX,
									aura.destY);
							aura.destX = pos[0];
							aura.destY = pos[1];
							aura.facingRight = aura.destX > unit.x;

							int dx;
							if (aura.sourceId != aura.targetId
									&& (dx = aura.destX - unit.x) != 0) {
								unit.side =
										dx > 0 ? (byte) 0 :
												(byte) 1;
							}

							// Only the local player's casts spend charges and start the entry
							// cooldown. A cast with no mask id costs nothing.
							if (unit.ownerId == world.header.kind
									&& aura.maskId >= 0) {
								if (world.header.total > 0) {
									world.header.total--;
								}
								// Roster entries are keyed by Byte, so the mask id must be boxed
								// as a Byte; an Integer key would not match.
								ObjectData entry = (ObjectData)
										world.header.entries.get(
												new
														Byte(
														(byte) aura.maskId
												)
										);
								if (entry != null) {
									entry.level--;
									entry.minValue = entry.maxValue;
								}
							}

							if (aura.charge > 0) {
								Progress prog;
								int rank = (prog =
										(Progress) world.unitTypes.get(
												unit.ownerId
										)).getTier();
								// Tier is clamped to 1..effectTimes.length - 1, so effectIds[0]
								// and effectIds[3] are never picked here.
								if (rank <= 0) rank = 1;
								if (rank >= effectTimes.length)
									rank = effectTimes.length - 1;

								aura.data.width = effectIds[rank];

								// Example: offsetX 10, no damage bonus, tier 1 and tiers[11] of 0
								// give 10 * 200 * 10000 / 10000 = 2000.
								aura.data.damage = (int)
										(scaleByPercent(
												(long) unit.stats.mp,
												unit.damageBonus
										) * effectSizes[rank]
												* (10000 + prog.tiers[11])
												/ 10000L);

								long rate = 1000L;

								// rate stays 1000 per mille unless the range is valid; then rnd /
								// 10000 places it between minScale and maxScale.
								if (minScale <= maxScale) {
									long rnd =
											world.random.nextScaled(10001L);
									rate = minScale + rnd * (maxScale - minScale) / 10000L;
								}

								// Example: bonus 300, scaleStep 1000, rate 1000 and a last
								// effectTimes entry of 300 give 300 * 1000 * 1000 / 300 / 1000 =
								// 1000. The bonus is spent.
								aura.data.knockback = (int)
										((long) prog.bonus * scaleStep * rate / effectTimes[
												effectTimes.length - 1] / 1000L);

								prog.bonus = 0;
							}

							world.effects.addElement(aura);
						}
					}
				}
			}

			// attack in progress
			if (unit.timed) {
				// This is read before the increment, so the hit lands exactly once, in the step
				// where timerCount first reaches rangeLimit. With 50 ms steps and rangeLimit 400
				// that is the eighth step; pauseMs 500 ends the attack on the tenth.
				boolean struck =
						unit.timerCount >= rangeLimit;

				unit.timerCount += delta2;

				Unit foe;
				if ((foe =
						world.getUnit(unit.seq)) != null) {
					if (foe.x - unit.x > 0) {
						unit.side = 0;
					}
					if (foe.x - unit.x < 0) {
						unit.side = 1;
					}
				}

				if (!struck && unit.timerCount
						>= rangeLimit) {
					Unit attacker = unit;
					Unit defender;
					if ((defender =
							world.getUnit(unit.seq)) != null
							&& defender.teamId != attacker.teamId) {
						Progress attackerType =
								(Progress) world.unitTypes.get(attacker.ownerId);
						Progress defenderType =
								(Progress) world.unitTypes.get(defender.ownerId);
						// Each nearby ally adds originY and each nearby enemy subtracts baseSpeed,
						// in whole percent. The *1000 converts this to the 1/100000 units of
						// scaleByPercent.
						int[] near = world.countNeighbours(attacker);
						int allyBonus = 0 + attacker.stats.blockChance
								* near[1];
						int netBonus = allyBonus - attacker.stats.critDamage
								* near[0];
						int percent = netBonus * 1000 + attacker.damageBonus;
						// Fixed-damage units hit for offsetX; others hit for offsetX percent of
						// their current hp. Both are scaled by 1000.
						long base = attacker.stats.ignoreArmour
								? attacker.stats.mp * 1000 :
								(int) (attacker.hp
										* attacker.stats.mp * 1000L / 100L);

						int attack = (int)
								Math.max(
										scaleByPercent((long) attacker.stats.attack, attacker.attackBonus), 1L
								);
						int defense = (int)
								Math.max(
										scaleByPercent((long) defender.stats.defense, defender.defenseBonus), 1L
								);

						long raw =
								scaleByPercent(base, percent) *
										attack / defense;
						// The random factor is per mille: nextScaled(delayRange - delayBase) plus
						// delayBase. With delayBase 500, a draw of 0 halves the damage and a draw
						// of 500 keeps it.
						long damage =
								raw * ((int) world.random.nextScaled(delayRange - delayBase) + delayBase) / 1000L;
						// Thorns are maxSpeed percent of the final damage and go back to the
						// attacker.
						long thorns = damage * defender.stats.thorns / 100L;

						int hitKind = 0;
						// All three rolls are drawn on every hit, even when an earlier one decides
						// it, so the random sequence is the same in every run of this step. Crit
						// is rolled out of 10000, block and dodge out of 1000.
						boolean crit =
								world.random.nextScaled(10000L)
										< attackerType.tiers[14];
						boolean block =
								world.random.nextScaled(1000L)
										< defenderType.tiers[16];
						boolean dodge =
								world.random.nextScaled(1000L)
										< defenderType.tiers[15];

						// Dodge outranks everything. Crit triples the damage; block divides it by
						// 3 rounding up, so a nonzero hit stays nonzero.
						if (dodge) {
							damage = 0L;
							thorns = 0L;
							hitKind = 3;
						} else if (crit & block) {
							// critical hit and block cancel out
						} else if (crit) {
							hitKind = 1;
							damage *= 3L;
							thorns *= 3L;
						} else if (block) {
							damage = MathUtil.ceilDiv(damage, 3L);
							thorns = MathUtil.ceilDiv(thorns, 3L);
							hitKind = 2;
						}

						if (damage < 0L) damage = 0L;

						long dealt = applyArmour(defender, damage);
						long reflected = applyArmour(attacker, thorns);
						// heal is always zero, but the random draw still advances the generator;
						// dropping it would shift every later roll.
						long heal = 0L
								* ((int) world.random.nextScaled(delayRange - delayBase) + delayBase) / 1000L;

						Sprite icon;
						switch (hitKind) {
							case 1:
								icon = AssetRegistry.hitCritIcon;
								break;
							case 2:
								icon = AssetRegistry.hitBlockIcon;
								break;
							case 3:
								icon = AssetRegistry.hitDodgeIcon;
								break;
							default:
								icon = null;
								break;
						}
						defender.tickMove(world, dealt, icon);
						attacker.tickMove(world, reflected, null);
						attacker.tickHit(heal, null);

						// Burn is mirrored percent of hp (or a fixed amount) reduced by the
						// defender's tiers[3] percent. A weaker burn never replaces a stronger
						// active one.
						if (attacker.stats.burn > 0 && !dodge) {
							int burn;
							if (attacker.stats.ignoreArmour) {
								burn = attacker.stats.burn * 1000;
							} else {
								burn = (int)
										(attacker.hp * attacker.stats.burn
												* 1000L / 100L);
							}
							burn = burn
									* (100 - defenderType.tiers[3]) / 100;
							if (!defender.burning || burn > defender.burnStrength) {
								defender.burning = true;
								defender.burnStrength = burn;
								defender.burnTimer = burnPeriod;
							}
						}

						// Stun is reduced by tiers[13] percent and, like burn, only replaces a
						// weaker one.
						if (attacker.stats.stun > 0 && !dodge) {
							int stun;
							if (attacker.stats.ignoreArmour) {
								stun = attacker.stats.stun * (100 - defenderType.tiers[13]) / 100;
							} else {
								stun = (int) (attacker.stats.stun * attacker.hp
										* (100 - defenderType.tiers[13]) / 100L);
							}
							if (!defender.stunned || stun > defender.stunTime) {
								defender.stunTime = stun;
								defender.stunned = true;
							}
						}

						// push the defender away
						if (attacker.stats.lifesteal > 0 && !dodge) {
							// The push vector has length solid, pointing away from the attacker.
							// Coincident units get a zero vector because dist is forced to 1.
							long dx = defender.x - attacker.x;
							long dy = defender.y - attacker.y;
							long dist = MathUtil.integerSqrt(
									dx * dx + dy * dy);
							if (dist == 0L) dist = 1L;
							long px =
									dx * Math.abs(attacker.stats.lifesteal) / dist;
							long py =
									dy * Math.abs(attacker.stats.lifesteal) / dist;
							defender.setPath(
									new int[] { (int) px,
											(int) py },
									attacker.stats.lifesteal * knockbackScale
							);
						}
						// pull the defender closer
						if (attacker.stats.regen > 0 && !dodge) {
							long dx = attacker.x - defender.x;
							long dy = attacker.y - defender.y;
							long dist = MathUtil.integerSqrt(
									dx * dx + dy * dy);
							if (dist == 0L) dist = 1L;
							long px =
									dx * Math.abs(attacker.stats.regen) / dist;
							long py =
									dy * Math.abs(attacker.stats.regen) / dist;
							defender.setPath(
									new int[] { (int) px,
											(int) py },
									attacker.stats.regen * knockbackScale
							);
						}

						Progress attackerProgress;
						// Per-hit XP goes only to heroes whose owner's rank timer is zero.
						if (attacker.highlighted
								&& (attackerProgress =
								world.getUnitType(attacker.ownerId)
						).rank <= 0
								) {
							attackerProgress.addXp(xpGain);
						}

						// group indexes tileEffects, so it must stay below 26; a -1 entry is
						// passed through.
						if (attacker.group >= 0) {
							defender.setOverlay(
									tileEffects[attacker.group],
									attacker.x - defender.x >= 0 ? (byte) 0 : (byte) 1
							);
						}
						if (dealt > 0L) defender.setFacing(defender.x - attacker.x < 0);
						if (reflected > 0L)
							attacker.setFacing(attacker.x - defender.x < 0);

						defender.flinching = true;
						defender.flinchTime = 0L;

						// a non-hero defender turns on its attacker
						if (!defender.highlighted
								&& !defender.timed) {
							Unit home =
									world.getUnit(defender.anchorY);

							long hx = 0L;
							long hy = 0L;
							if (home != null) {
								hx = home.x - defender.x;
								hy = home.y - defender.y;
							}

							// home is read only when moved is still false, which implies home was
							// non-null.
							boolean moved = home == null || home.dead
									|| hx * hx + hy * hy > GameUtils.square(
									scaleByPercent((long) home.stats.speed, home.rangeBonus));

							moved = moved
									|| !home.highlighted
									&& attacker.highlighted
									&& !defender.highlighted;

							// The defender retargets only if the attacker is within the defender's
							// own reach.
							if (moved) {
								long ax = defender.x - attacker.x;
								long ay = defender.y - attacker.y;
								if (ax * ax + ay * ay <= GameUtils.square(
										scaleByPercent((long) defender.stats.speed, defender.rangeBonus))) {
									world.moveUnit(
											defender, attacker.exitCell,
											1, 1, false
									);
								}
							}
						}
					}
				}

				// The attack ends at pauseMs; until then hero XP keeps ticking.
				if (unit.timerCount >= pauseMs) {
					unit.timed = false;
					unit.timerCount = 0;
				}
				if (unit.timed) {
					world.applyRegen(unit, delta2);
				}
			}

			if (unit.statB > 0) {
				// jump along an arc
				unit.statB -= delta2;
				if (unit.statB < 0) {
					unit.statB = 0;
				}

				// statB counts down from statC. Position runs from the start (statD, statE) when
				// statB equals statC to the end (statF, statG) at 0; statC must be positive.
				unit.x = (short) (unit.statF
						+ (unit.statD - unit.statF) * unit.statB
						/ unit.statC);
				unit.y = (short) (unit.statG
						+ (unit.statE - unit.statG) * unit.statB
						/ unit.statC);

				// Height is 4h * t * (1 - t) with t = done / statC. Example: jumpFactor 30 at the
				// halfway point gives 120 / 2 - 120 / 2 / 2 = 30, the peak.
				long div = 4L * jumpFactor;
				long done = unit.statC - unit.statB;

				unit.offset = (short) (int)
						(div * done / unit.statC
								- div * done / unit.statC * done
								/ unit.statC);

				int dx;
				if ((dx =
						unit.statF
								- unit.statD) != 0) {
					unit.side = dx > 0 ? (byte) 0 : (byte) 1;
				}
			} else if (unit.dead) {
				unit.animFrame += delta2;
			} else if (unit.hasPath) {
				// forced movement such as knockback
				unit.decayTimer = 0;
				unit.pathStep += delta2;
				if (unit.pathStep > unit.pathLen) {
					unit.pathStep = unit.pathLen;
				}
				if (unit.pathLen <= 0) {
					unit.hasPath = false;
				} else {
					// pathX and pathY hold the path time already turned into movement on each
					// axis, so sub-pixel remainders carry over. Example: target (10, 0), pathLen
					// 200 and pathStep 50 give stepX 2 and pathX 50.
					int stepX = (unit.pathStep - unit.pathX)
							* unit.pathTarget[0] / unit.pathLen;
					int stepY = (unit.pathStep - unit.pathY)
							* unit.pathTarget[1] / unit.pathLen;
					if (stepX != 0 || stepY != 0) {
						if (stepX != 0) {
							unit.pathX = unit.pathStep;
						}
						if (stepY != 0) {
							unit.pathY = unit.pathStep;
						}
						if (!unit.moveBy(
								stepX, stepY, world.map
						)) {
							unit.hasPath = false;
						}
					}
					if (unit.pathStep >= unit.pathLen) {
						unit.hasPath = false;
					}
				}
			} else {
				// periodic damage, decaying each period
				if (unit.burning) {
					unit.burnTimer += delta2;
					// burnPeriod must be positive or this loop never ends; several periods can
					// fire in one step.
					while (unit.burnTimer >= burnPeriod) {
						unit.burnTimer -= burnPeriod;
						int dmg = (int)
								applyArmour(unit, (long) unit.burnStrength);
						unit.tickMove(
								world, dmg, AssetRegistry.poisonIcon
						);
						if (dmg > 0) unit.setFacing(!unit.frozen);

						// Burn decays by 1000 / decayDivisor per period and ends below 1000.
						// Example: 8000 with divisor 2000 hits for 8000, 4000, 2000 and 1000. A
						// divisor of 1000 or less never ends it.
						unit.burnStrength = unit.burnStrength * 1000
								/ decayDivisor;
						if (unit.burnStrength < 1000) {
							unit.burning = false;
						}
					}
				}

				// periodic damage
				if (unit.poisonStrength > 0) {
					unit.poisonTimer += delta2;
					// Poison keeps its strength until cured; poisonPeriod must be positive.
					while (unit.poisonTimer >= poisonPeriod) {
						unit.poisonTimer -= poisonPeriod;
						int dmg = (int)
								applyArmour(unit, (long) unit.poisonStrength);
						unit.tickMove(
								world, dmg, AssetRegistry.acidIcon
						);
						if (dmg > 0) unit.setFacing(!unit.frozen);
					}
				}

				// periodic healing
				if (unit.regenStrength > 0) {
					unit.regenTimer += delta2;
					while (unit.regenTimer >= regenPeriod) {
						unit.regenTimer -= regenPeriod;
						unit.tickHit(
								unit.regenStrength, AssetRegistry.regenIcon
						);
					}
				}

				// stun timer
				if (unit.stunned) {
					unit.stunTime -= delta2;
					if (unit.stunTime <= 0) {
						unit.stunTime = 0;
						unit.stunned = false;
					}
				}

				// walkBlockTime blocks walking, attackBlockTime blocks starting an attack, reductionTime
				// keeps the damage reduction in applyArmour active, and dashBlockTime blocks a caster dash.
				if (unit.walkBlockTime > 0) {
					unit.walkBlockTime -= delta2;
					if (unit.walkBlockTime <= 0) {
						unit.walkBlockTime = 0;
					}
				}

				if (unit.dashBlockTime > 0) {
					unit.dashBlockTime -= delta2;
					if (unit.dashBlockTime <= 0) {
						unit.dashBlockTime = 0;
					}
				}

				if (unit.attackBlockTime > 0) {
					unit.attackBlockTime -= delta2;
					if (unit.attackBlockTime <= 0) {
						unit.attackBlockTime = 0;
					}
				}

				if (unit.reductionTime > 0) {
					unit.reductionTime -= delta2;
					if (unit.reductionTime <= 0) {
						unit.reductionTime = 0;
					}
				}

				if (!unit.timed) {
					// A stunned unit does nothing itself but can still be pushed by collisions.
					if (unit.stunned) {
						unit.collisionPending = true;
					} else {
						unit.timeAccum += (long) delta2;
						if (unit.paused) {
							unit.paused = false;
							world.respawnUnit(unit);
						}

						unit.phase += delta2;
						unit.decayTimer += delta2;

						boolean needRespawn = false;
						// A unit following another is retargeted when that unit is gone or dead. A
						// non-hero standing on its destination is retargeted too.
						if (unit.anchorY
								>= 0) {
							Unit respawnTarget;
							if ((respawnTarget =
									world.getUnit(unit.anchorY)
							) == null
									|| respawnTarget.dead) {
								needRespawn = true;
							}
						} else {
							long dx = unit.walkX - unit.x;
							long dy = unit.walkY - unit.y;
							if (dx == 0L && dy == 0L && !unit.highlighted) {
								needRespawn = true;
							}
						}
						if (needRespawn) {
							world.respawnUnit(unit);
						}

						Unit current;
						// anchorX is the attack target; it becomes -1 when no living enemy exists.
						if ((current =
								world.getUnit(unit.anchorX)
						) == null || current.dead) {
							unit.anchorX = (short)
									world.findNearestUnit(unit);
						}

						boolean inRange = false;
						Unit foe;
						// A unit walking to a point (anchorY -1) does not stop to attack until it
						// arrives. A pending ability also suppresses attacks.
						if (unit.anchorX >= 0
								&& (
								unit.anchorY != -1
										||
										unit.x == unit.walkX
												&& unit.y == unit.walkY
						) && unit.aura
								== null
								&& (foe =
								world.getUnit(unit.anchorX)
						) != null) {

							long dx = foe.x - unit.x;
							long dy = foe.y - unit.y;
							long reach = scaleByPercent((long) unit.stats.speed, unit.rangeBonus);

							if (dx * dx + dy * dy <= reach * reach) {
								inRange = true;
								if (dx > 0L) unit.side = 0;
								else if (dx < 0L) unit.side = 1;
							}
						}

						if (!inRange) {
							short targetX;
							short targetY;
							int anchor = unit.anchorY;

							targetX = unit.walkX;
							targetY = unit.walkY;
							if (unit.aura != null) {
								anchor = unit.aura.targetId;
								targetX = (short)
										unit.aura.destX;
								targetY = (short)
										unit.aura.destY;
							}

							// -1 means walking to a point. The route is rebuilt when it has ended,
							// when it ends elsewhere, or when a collision push set flipped.
							if (anchor == -1) {
								// rebuild the path when it no longer ends at the target
								Route route = unit.path;
								boolean stale = false;
								if (unit.x != targetX || unit.y != targetY) {
									if (route.isFinished()) {
										stale = true;
									} else {
										short[] last;
										stale = !(route.points.size() != 0
												&& (last = (short[]) route.points.elementAt(
												route.points.size() - 1))[0] == targetX
												&& last[1] == targetY);
									}
								}
								if (stale || unit.flipped) {
									unit.flipped = false;
									unit.path.buildPath(
											world.map.grid,
											world.map,
											unit.x, unit.y,
											targetX, targetY,
											unit.spriteW,
											unit.spriteH,
											(short) Viewport.width,
											(short) Viewport.height
									);
									unit.cellX = (short)
											TileMap.toCell(targetX, 1);
									unit.cellY = (short)
											TileMap.toCell(targetY, 0);
								}
							} else if (
							// Target exists, path to its position
							anchor >= 0) {
								Unit target;
								if ((target =
										world.getUnit(anchor)
								) != null) {
									short cellX = (short)
											TileMap.toCell(target.x, 1);
									short cellY = (short)
											TileMap.toCell(target.y, 0);
									// The route is rebuilt only when the followed unit changes
									// tile cell, not on every pixel it moves.
									if (unit.path.isFinished() || unit.cellX != cellX
											|| unit.cellY != cellY || unit.flipped) {
										unit.flipped = false;
										unit.path.buildPath(
												world.map.grid,
												world.map,
												unit.x, unit.y,
												target.x, target.y,
												unit.spriteW,
												unit.spriteH,
												(short) Viewport.width,
												(short) Viewport.height
										);
										unit.cellX = cellX;
										unit.cellY = cellY;
									}
								}
							}
						}

						world.applyRegen(unit, delta2);

						boolean moving = false;
						if (inRange) {
							// Unit in range, use attack timer
							Unit target;
							if ((target = world.getUnit(unit.anchorX)
							) != null) {
								unit.shielded = true;
								unit.aimX = target.x;
								unit.aimY = target.y;
								if (target.x - unit.x > 0) {
									unit.side = 0;
								}
								if (target.x - unit.x < 0) {
									unit.side = 1;
								}
							}

							if (unit.attackBlockTime <= 0) {
								if (unit.stats.enabled) {
									// phase must reach the minimum attack time; placeUnit starts
									// it at 90% of that time.
									if (unit.phase >= unit.getMinTime()) {
										unit.phase = 0;
										unit.timed = true;
										unit.timerCount = 0;
										unit.seq = unit.anchorX;
									}
								}
							}
						} else {
							boolean noAura = true;
							int anchor2 = unit.anchorY;
							if (unit.aura != null) {
								noAura = false;
								anchor2 = unit.aura.targetId;
							}
							if (unit.walkBlockTime <= 0 && anchor2 >= -1) {
								int speed = (int)
										scaleByPercent((long) unit.stats.rangeMin[0], unit.moveBonus);
								// Point moves are capped at height[0]. speed must be nonzero
								// because stepTime divides by it.
								if (anchor2 < 0) {
									speed = Math.min(speed, unit.stats.rangeMax[0]);
								}
								int stepTime = 100000 / speed;

								if (unit.path.advance(
										unit, delta2, stepTime,
										world.map
								)) {
									moving = true;
									// face along the movement direction
									if (unit.action == 5 || unit.action == 4
											|| unit.action == 6) {
										unit.side = 1;
									}
									if (unit.action == 1 || unit.action == 2
											|| unit.action == 0) {
										unit.side = 0;
									}
									if (unit.action == 8) {
										moving = false;
									}
								}

								// destination reached: stop following
								if (noAura && unit.anchorY == -1 && unit.walkX == unit.x
										&& unit.walkY == unit.y) {
									// -2 marks a finished point move, so the point is no longer
									// followed.
									unit.anchorY = -2;
									unit.path.skipToEnd();
								}
							}
						}

						// sleeping and timeAccum change only when the unit switches between moving
						// and standing, so timeAccum measures time in the current state.
						if (moving) {
							unit.setMoveTime(150L);
							if (!unit.sleeping) {
								unit.sleeping = true;
								unit.timeAccum = 0L;
							}
						} else {
							unit.collisionPending = true;
							if (unit.sleeping) {
								unit.sleeping = false;
								unit.timeAccum = 0L;
							}
						}
					}
				}
			}
		}

		// remove dead units whose death animation is over
		for (int idx = world.unitList.size()
				- 1; idx >= 0; idx--) {
			Unit dead;

			// The loop runs backwards so removals do not skip units. A dead unit stays until
			// animFrame reaches tickMs.
			if ((dead = (Unit)
					world.unitList.elementAt(idx)
			).dead && dead.animFrame >= tickMs
					) {
				world.recordEvent(
						dead.x, dead.y, dead.highlighted,
						dead.side, false
				);
				world.unitsById.remove(
						Integer.valueOf(dead.exitCell)
				);
				world.unitList.removeElementAt(idx);
			}
		}

		// resolve unit collisions after movement
		Enumeration enumeration3 =
				world.unitList.elements();
		// This runs after every unit has moved and uses the collisionPending flags set in this
		// step.
		while (enumeration3.hasMoreElements()) {
			Unit unit = (Unit)
					enumeration3.nextElement();
			world.resolveCollisions(unit);
		}

		batch.visitByType(this, 2);

		// Process projectiles
		updateQueue(50);

		batch.visitByType(this, 3);

		updateEffects(50);

		stepCount++;

		return true;
	}

	/**
	 * Advances the animations of recorded map events.
	 *
	 * @param elapsed elapsed simulation time in milliseconds.
	 */
	private void updateEffects(int elapsed) {
		for (int idx = 0; idx < events.size(); idx++) {
			MapObject ev = (MapObject) events.elementAt(idx);
			if (ev.useSprite) {
				ev.frame += elapsed;
				if (AssetRegistry.unitInfos[ev.spriteHeight()].isFinished(ev.frame)) {
					ev.useSprite = false;
				}
			}
		}
	}

	// Copies the whole state into another battle
	private void copyStateTo(Battle target)
			throws IOException {
		target.battleOver = battleOver;
		target.map = map;
		target.startX = startX;
		target.startY = startY;
		target.turnIndex = turnIndex;
		target.state = state;
		// The generator is copied, not shared, so the snapshot and the live battle draw
		// independently and a rollback restores the draw sequence.
		target.random = random.copy();
		target.turnCounter = turnCounter;
		target.lastTime = lastTime;
		target.stepCount = stepCount;
		target.restoreCount = restoreCount;
		target.restoreSteps = restoreSteps;
		// savedBattle is shared by reference.
		target.savedBattle = savedBattle;
		target.autoPlay = autoPlay;
		target.backlog = backlog;
		target.backlogIndex = backlogIndex;
		target.backlogHistory = new int[backlogHistory.length];
		System.arraycopy(
				backlogHistory, 0, target.backlogHistory, 0,
				backlogHistory.length
		);

		target.localType = null;
		target.unitTypes.clear();
		Enumeration enumeration =
				unitTypes.elements();
		while (enumeration.hasMoreElements()) {
			Progress copied =
					((Progress) enumeration.nextElement()).copy(target);
			target.unitTypes.put(copied.kind, copied);
			if (localType != null
					&& copied.kind == localType.kind) {
				target.localType = copied;
			}
		}

		if (header == null) {
			target.header = null;
		} else {
			target.header = header.copy(target);
		}

		target.unitsById.clear();
		target.unitList.removeAllElements();
		Enumeration enumeration1 =
				unitList.elements();
		while (enumeration1.hasMoreElements()) {
			Unit copied =
					((Unit) enumeration1.nextElement()
					).copy(new Unit(null));

			target.unitsById.put(copied.exitCell, copied);
			target.unitList.addElement(copied);

			// playerUnit is only set here, so a copy without a header keeps the value it already
			// had.
			if (target.header != null
					&& copied.highlighted
					&& copied.ownerId == target.header.kind) {
				target.playerUnit = copied;
			}
		}

		target.pendingCommands.removeAllElements();
		for (int idx = 0; idx < pendingCommands.size();
			 idx++) {
			target.pendingCommands.addElement(
					((TileArray) pendingCommands.elementAt(idx)
					).copy()
			);
		}

		target.effects.removeAllElements();
		for (int idx = 0; idx < effects.size(); idx++) {
			target.effects.addElement((
					(AnimationFrame) effects.elementAt(idx)
			).copy());
		}

		target.events.removeAllElements();
		for (int idx = 0; idx < events.size(); idx++) {
			target.events.addElement((
					(MapObject) events.elementAt(idx)
			).copy());
		}
	}

	/**
	 * Reads the battle state from a stream.
	 *
	 * @param stream the input stream to read battle state from.
	 */
	private void readState(DataInputStream stream)
			throws IOException {
		// Fields are read in a fixed order that must match the writer.
		this.stepCount = stream.readInt();
		this.random = new LehmerRandom(stream.readLong());
		this.battleOver = stream.readBoolean();
		// The header is read before the progress records so the local record can be matched by
		// kind.
		this.header = new EntryGroup(this, stream);

		this.localType = null;

		this.turnIndex = stream.readInt();

		this.unitTypes = new Hashtable();
		int progCount = stream.readInt();
		for (int idx = 0; idx < progCount; idx++) {
			Progress prog = new Progress(this, stream);
			this.unitTypes.put(prog.kind, prog);

			if (prog.kind == this.header.kind) {
				this.localType = prog;
			}
		}

		this.playerUnit = null;
		this.unitsById = new Hashtable();
		this.unitList = new Vector();

		int unitCount = stream.readInt();
		for (int idx = 0; idx < unitCount; idx++) {
			Unit unit = new Unit(stream);
			this.unitsById.put(unit.exitCell, unit);
			this.unitList.addElement(unit);

			if (unit.highlighted
					&& unit.ownerId == this.header.kind) {
				this.playerUnit = unit;
			}
		}

		this.turnCounter = stream.readInt();

		int effectCount = stream.readInt();
		for (int idx = 0; idx < effectCount; idx++) {
			AnimationFrame fx = new AnimationFrame(stream);
			this.effects.addElement(fx);
		}

		int eventCount = stream.readInt();
		this.events.removeAllElements();
		for (int idx = 0; idx < eventCount; idx++) {
			MapObject ev = new MapObject(stream);
			this.events.addElement(ev);
		}

		this.autoPlay = stream.readBoolean();
		this.startX = stream.readInt();
		this.startY = stream.readInt();
	}

	/**
	 * Returns the local player's roster.
	 */
	public final EntryGroup getRoster() {
		return header;
	}

	/**
	 * Returns the local player's progress record.
	 */
	public final Progress getLocalType() {
		return localType;
	}

	/**
	 * Returns the simulated time.
	 */
	public final int getTurnCount() {
		return turnCounter;
	}

	/**
	 * Looks up a unit by id.
	 *
	 * @param entityId the unit id.
	 * @return the unit, or null if not found.
	 */
	public final Unit getUnit(int entityId) {
		Unit entity;
		synchronized (lock) {
			entity =
					(Unit) unitsById.get(entityId);
		}
		return entity;
	}

	/**
	 * Returns the progress record of an owner.
	 *
	 * @param unitId owner id to look up.
	 * @return the Progress record, or null if not found.
	 */
	public final Progress getUnitType(int unitId) {
		Progress prog;
		synchronized (lock) {
			prog =
					(Progress) unitTypes.get(unitId);
		}
		return prog;
	}

	/**
	 * Finds the first highlighted unit in the local roster.
	 *
	 * @return the player's unit, or null if none.
	 */
	public final Unit findPlayerUnit() {
		synchronized (lock) {
			if (header == null) return null;

			Enumeration enumeration =
					header.items.elements();
			while (enumeration.hasMoreElements()) {
				Unit unit;
				if ((unit =
						getUnit(((Integer) enumeration.nextElement()
						).intValue())
				) != null
						&& unit.highlighted) {
					return unit;
				}
			}

		}
		return null;
	}

	/**
	 * Returns the queued command batch count.
	 */
	public final int getQueueSize() {
		int size;
		synchronized (lock) {
			size = pendingCommands.size();
		}
		return size;
	}

	/**
	 * Enqueues command batches and updates the backlog from the smallest
	 * queue size seen over the last ten calls.
	 *
	 * @param commands the command batches to enqueue.
	 */
	protected final void enqueueCommands(
			Vector commands
	) {
		if (commands.size() <= 0) return;

		synchronized (lock) {
			if (handleRestore(commands))
				return;

			// The queue size before this call goes into a ring of ten; the smallest entry is how
			// far the queue has stayed ahead.
			backlogHistory[backlogIndex] =
					pendingCommands.size();
			backlogIndex++;
			if (backlogIndex >= backlogHistory.length) {
				backlogIndex = 0;
			}

			// lowest
			int lowest = Integer.MAX_VALUE;
			for (int idx = 0; idx < backlogHistory.length;
				 idx++) {
				lowest = Math.min(
						lowest, backlogHistory[idx]
				);
			}

			if (lowest == Integer.MAX_VALUE) lowest = 0;

			// Example: the queue never dropped below 3 in the last ten calls, so backlog is 4
			// half-length steps, saving 100 ms, or two batches. The ring starts at zero, so
			// backlog stays 0 until every entry is at least 2.
			backlog = Math.max(0, lowest - 1) << 1;

			for (int idx = 0; idx < commands.size(); idx++) {
				pendingCommands.addElement(
						commands.elementAt(idx)
				);
			}
		}
	}

	/**
	 * Appends command batches to the end of the queue without backlog tracking.
	 *
	 * @param commands the command batches to append.
	 */
	protected final void appendCommands(
			Vector commands
	) {
		if (commands != null && commands.size() > 0) {
			synchronized (lock) {
				if (handleRestore(commands))
					return;

				for (int idx = 0; idx < commands.size();
					 idx++) {
					pendingCommands.addElement(
							commands.elementAt(idx)
					);
				}
			}
		}
	}

	// Matches incoming batches against predicted steps; on a mismatch rolls back to the snapshot and replays
	private boolean handleRestore(
			Vector commands
	) {
		// restoreCount is the number of predicted empty steps not yet confirmed. With none
		// outstanding, every batch goes to the normal queue.
		if (restoreCount <= 0) return false;

		int consumed = 0;
		// empty batches confirm predicted steps
		for (int idx = 0; idx < commands.size()
				&& restoreCount > 0; idx++) {
			TileArray batch;
			if ((batch =
					(TileArray) commands.elementAt(idx)
			) == null || batch.items.length
					!= 0) break;
			consumed++;
			restoreCount--;
			restoreSteps++;
		}

		// size is the batch count before the confirmed batches are removed; the catch-up split
		// below is measured against it.
		int size = commands.size();

		for (int idx = 0; idx < consumed; idx++) {
			commands.removeElementAt(0);
		}

		// Restore the previous state
		if (commands.size() > 0 && restoreCount > 0) {
			Battle saved = savedBattle;
			savedBattle = null;

			int restoreAmount = restoreCount,
					syncState = restoreSteps;
			// The wall-clock reference is kept so that the replay below does not change how much
			// time tick still owes.
			long savedTime = this.lastTime;
			int idx;
			try {
				saved.copyStateTo(this);
				idx = 0;
			} catch (Exception e) {
				GameController.reportError(
						"Error in restore battle", true,
						true, e
				);
				return true;
			}

			// confirmed steps are replayed as empty batches
			for (; idx < syncState; idx++) {
				pendingCommands.addElement(
						new TileArray(
								new Section[0]
						)
				);
			}

			for (int i3 = 0; i3 < commands.size();
				 i3++) {
				pendingCommands.addElement(
						commands.elementAt(i3)
				);
			}

			int catchUp;

			// catchUp is how many of the formerly predicted steps are re-run at once; the rest are
			// left to tick. Example: size 6, consumed 1 and restoreAmount 3 give 4, which is over
			// 6 / 2 but within 6, so it becomes 3.
			if ((catchUp = consumed + restoreAmount) <= size / 2) {
				// replay all of them at once
			} else if (catchUp <= size) {
				catchUp = Math.min(catchUp, size / 2);
			} else {
				catchUp = catchUp / 2;
			}

			// replay
			int stepsToRun = syncState - consumed
					+ catchUp;
			for (int step = 0; step < stepsToRun; step++) {
				stepBattle(50);
			}

			// The replay has already caught up, so no half-length steps are owed.
			backlog = 0;
			this.lastTime = savedTime;

			return true;
		}
		// Every prediction was confirmed, so the snapshot is no longer needed.
		if (restoreCount <= 0) {
			savedBattle = null;
			restoreSteps = 0;
			restoreCount = 0;
		} else if (restoreSteps > 3) {
			// move the snapshot forward over confirmed steps
			for (int step = 0; step < restoreSteps; step++) {
				savedBattle.pendingCommands.addElement(
						new TileArray(
								new Section[0]
						)
				);
				savedBattle.stepBattle(50);
			}
			restoreSteps = 0;
		}
		// true tells the caller nothing is left to queue; otherwise the caller appends the
		// remaining batches.
		return commands.size() <= 0;
	}

	/**
	 * Applies one command from a batch.
	 *
	 * @param command the command.
	 */
	protected final boolean handleCommand(Section command) {
		switch (command.type) {
			// move order
			case 0 : {
				Unit entity;
				if ((entity = getUnit(command.unitId)) != null) {
					moveUnit(entity, command.targetId, command.targetX,
							command.targetY, true);
				}
				break;
			}
			// ability cast
			case 1 : {
				AnimationFrame frame = command.ability;
				synchronized (lock) {
					Unit caster = getUnit(frame.sourceId);

					getUnit(frame.targetId);

					if (caster != null) {
						caster.aura = frame;
						BattleScreen.queueEffect(
								caster.ownerId == header.kind,
								frame.targetId,
								frame.destX, frame.destY
						);
					}
				}
				Unit unit;
				if ((unit =
						getUnit(command.ability.sourceId)
				) != null
						&& unit.ownerId == header.kind) {
					selectedUnit = -1;
					selecting = false;
				}
				break;
			}
			// remove a player and its units
			case 5 : {
				unitTypes.remove(Integer.valueOf(command.removedKind));
				for (int idx = 0; idx < command.removedUnits.length;
					 idx++) {
					int id = command.removedUnits[idx];
					Unit unit =
							(Unit) unitsById.remove(
									Integer.valueOf(id)
							);
					unitList.removeElement(unit);

					if (unit != null && !unit.dead) {
						recordEvent(
								unit.x, unit.y,
								unit.highlighted, unit.side, true
						);
					}

					// Clear player reference if removed
					if (unit != null && unit.highlighted
							&& unit.ownerId == header.kind) {
						playerUnit = null;
					}
				}
				break;
			}
			case 12 : {
				if (header.kind == command.entryKind) {
					header.addEntry(command.entry);
				}
				break;
			}
			// add a player
			case 6 : {
				command.progress.world = this;
				unitTypes.put(
						new Integer(command.progress.kind), command.progress
				);
				break;
			}
			// spawn a unit
			case 7 : {
				placeUnit(
						(Progress) unitTypes.get(new Integer(command.unit.ownerId)),
						command.unit, new int[] { command.unit.x, command.unit.y }
				);
				break;
			}
		}

		return true;
	}

	// pushes an idle unit away from overlapping allies
	private void resolveCollisions(Unit unit1) {
		long l3;

		// Only living non-hero units that stood still in this step and have a positive offsetSpan
		// are pushed.
		if (unit1.dead
				|| unit1.highlighted) {
			return;
		}
		if (!unit1.collisionPending) {
			return;
		}
		if (unit1.decayTimer <= 0L) {
			return;
		}
		Enumeration enumeration =
				unitList.elements();
		while (enumeration.hasMoreElements()) {
			Unit unit2;
			if ((unit2 = (Unit)
					enumeration.nextElement()
			) == unit1
					|| unit2.teamId != unit1.teamId
					|| unit2.dead
					|| unit2.highlighted) {
				continue;
			}
			int dx1 = unit1.x - unit2.x;
			int ax1 = dx1 < 0 ? -dx1 : dx1;

			int dy1 = unit1.y - unit2.y;
			int ay1 = dy1 < 0 ? -dy1 : dy1;

			// Check if unit2 overlaps unit1
			if (ax1 < unit1.radius + unit2.radius
					&& ay1 < unit1.radius
					+ unit2.radius) {
				MoveState ms =
						new MoveState(this);

				// A unit in attack range may only take moves that keep it within reach of its aim;
				// l5 is the reach squared.
				if (unit1.shielded) {
					// stay within attack range of the current target
					l3 = unit1.x - unit1.aimX;
					long l4 = unit1.y
							- unit1.aimY;
					long a1 = scaleByPercent((long) unit1.stats.
							speed, unit1.rangeBonus);
					long l5 = a1 * a1;

					if (ax1 < ay1) {
						if (dx1 == 0) {
							if (!ms.moved) {
								ms.moveTo(
										-1, 0, true,
										l3, l4, l5, ax1
								);
							}
							if (!ms.moved) {
								ms.moveTo(
										1, 0, true,
										l3, l4, l5, ax1
								);
							}
						} else {
							if (!ms.moved) {
								ms.moveTo(
										dx1 < 0 ? -1 : 1,
										0, true, l3, l4, l5,
										ax1
								);
							}
						}
					} else {
						if (dy1 == 0) {
							if (!ms.moved) {
								ms.moveTo(
										0, -1, true, l3,
										l4, l5, ay1
								);
							}
							if (!ms.moved) {
								ms.moveTo(
										0, 1, true, l3,
										l4, l5, ay1
								);
							}
						} else {
							if (!ms.moved) {
								ms.moveTo(
										0, dy1 < 0 ? -1
												: 1, true, l3,
										l4, l5, ay1
								);
							}
						}
					}

					// If the smaller axis gave no move, the other axis is tried.
					if (!ms.moved) {
						if (ax1 >= ay1) {
							if (dx1 == 0) {
								if (!ms.moved) {
									ms.moveTo(
											-1, 0, true, l3,
											l4, l5, ax1
									);
								}
								if (!ms.moved) {
									ms.moveTo(
											1, 0, true, l3,
											l4, l5, ax1
									);
								}
							} else {
								if (!ms.moved) {
									ms.moveTo(
											dx1 < 0 ? -1 : 1,
											0, true, l3, l4,
											l5, ax1
									);
								}
							}
						} else {
							if (dy1 == 0) {
								if (!ms.moved) {
									ms.moveTo(
											0, -1, true, l3,
											l4, l5, ay1
									);
								}
								if (!ms.moved) {
									ms.moveTo(
											0, 1, true, l3,
											l4, l5, ay1
									);
								}
							} else {
								if (!ms.moved) {
									ms.moveTo(
											0, dy1 < 0 ? -1
													: 1, true, l3,
											l4, l5, ay1
									);
								}
							}
						}
					}
				} else {
					// try the axis with the smaller overlap
					if (ax1 < ay1) {
						if (!ms.moved) {
							ms.moveTo(
									dx1 < 0 ? -1 : 1, 0,
									false, 0L, 0L, 0L, ax1
							);
						}
					} else {
						if (!ms.moved) {
							ms.moveTo(
									0, dy1 < 0 ? -1 : 1,
									false, 0L, 0L, 0L, ay1
							);
						}
					}
				}

				if (ms.moved) {
					unit1.shortenMove();
					unit1.flipped = true;
					unit1.moveBy(
							ms.posX, ms.posY, map
					);

					// Units without a followed target take the new position as their destination,
					// so they do not walk back.
					if (unit1.anchorY < 0) {
						unit1.walkX = unit1.x;
						unit1.walkY = unit1.y;
					}

					// the other unit moves the opposite way
					if (ms.stopped
							&& unit2.collisionPending
							&& unit2.decayTimer > 0L) {
						boolean applyMove = true;
						if (unit2.shielded) {
							l3 = unit2.x - ms.posX
									- unit2.aimX;
							long l6 = unit2.y
									- ms.posY - unit2.aimY;
							long reach = scaleByPercent((long) unit2.stats.speed,
									unit2.rangeBonus
							);
							applyMove = l3 * l3
									+ l6 * l6 <= reach * reach;
						}
						if (applyMove) {
							unit2.moveBy(
									-ms.posX, -ms.posY, map
							);
							unit2.flipped = true;

							unit2.shortenMove();

							if (unit2.anchorY < 0) {
								unit2.walkX = unit2.x;
								unit2.walkY = unit2.y;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Counts living units within the nearby radius of a unit.
	 *
	 * @param unit1 the unit to count neighbours for.
	 * @return array of [enemyCount, allyCount].
	 */
	private int[] countNeighbours(Unit unit1) {
		int count1 = 0, count2 = 0;

		Enumeration enumeration =
				unitList.elements();
		while (enumeration.hasMoreElements()) {
			Unit unit2;
			if ((unit2 = (Unit)
					enumeration.nextElement()
			).exitCell != unit1.exitCell
					&& !unit2.dead) {
				long dx = unit2.x - unit1.x;
				long dy = unit2.y - unit1.y;
				int radius = nearbyRadius;
				// The radius is inclusive. Index 0 counts enemies and index 1 allies; the unit
				// itself and dead units are skipped.
				if (dx * dx + dy * dy <= radius * radius) {
					if (unit1.teamId == unit2.teamId) {
						count2++;
					} else {
						count1++;
					}
				}
			}
		}

		int counts[] = new int[] { count1, count2 };
		return counts;
	}

	/**
	 * Reduces incoming damage while the unit's damage reduction is active.
	 *
	 * @param unit1 the unit taking the damage.
	 * @param value the raw damage amount.
	 * @return the reduced damage.
	 */
	private static long applyArmour(Unit unit1, long value) {
		// reduction is in 1/100000: 25000 keeps 75% of the damage, and values of 100000 or more
		// block all of it.
		if (unit1.reductionTime > 0) {
			value = (int)
					(value * Math.max(
							0, 100000 - unit1.reduction
					) / 100000L);
		}
		return value;
	}

	/**
	 * Grants experience to a hero's owner for every full period of elapsed time.
	 *
	 * @param unit1   the unit.
	 * @param elapsed elapsed time in milliseconds.
	 */
	private void applyRegen(Unit unit1, int elapsed) {
		if (unit1.highlighted) {
			Progress prog =
					getUnitType(unit1.ownerId);
			prog.regenTime += elapsed;
			// Each full maxDistance period (3000 ms) grants regenXp while rank is zero; the
			// remainder carries over.
			while (prog.regenTime >= maxDistance) {
				prog.regenTime -= maxDistance;
				if (prog.rank <= 0) {
					prog.addXp(regenXp);
				}
			}
		}
	}

	/**
	 * Finds the reachable point towards a position from the fallback start.
	 *
	 * @param destX destination X position.
	 * @param destY destination Y position.
	 * @return the last reachable point.
	 */
	private int[] findPath(
			int destX, int destY
	) {
		Vector path = new Vector();
		map.scanCollisions(
				path, (short) startX, (short) startY,
				(short) destX, (short) destY,
				(short) searchWidth, (short) searchHeight
		);
		if (path.size() == 0) {
			return new int[] { startX, startY };
		}
		int[] pos = new int[] {
				((short[]) path.elementAt(path.size() - 1)
				)[0],
				((short[]) path.elementAt(path.size() - 1)
				)[1]
		};
		return pos;
	}

	/**
	 * Finds the reachable point towards a position from a unit.
	 *
	 * @param unit1   the moving unit.
	 * @param targetX destination X position.
	 * @param targetY destination Y position.
	 * @return the last reachable point.
	 */
	private int[] findPathFrom(
			Unit unit1, int targetX, int targetY
	) {
		Vector path = new Vector();
		map.scanCollisions(
				path, unit1.x, unit1.y,
				(short) targetX, (short) targetY,
				(short) unit1.spriteW, (short) unit1.spriteH
		);
		// With no reachable point, the result is the battle's startX/startY, not the unit's
		// position.
		if (path.size() == 0) {
			return new int[] { startX, startY };
		}
		int[] pos = new int[] {
				((short[]) path.elementAt(path.size() - 1)
				)[0],
				((short[]) path.elementAt(path.size() - 1)
				)[1]
		};
		return pos;
	}

	/**
	 * Points a unit at the nearest enemy.
	 *
	 * @param unit1 the unit to re-anchor.
	 */
	private void respawnUnit(Unit unit1) {
		int target = findNearestUnit(unit1);

		Progress prog =
				(Progress) unitTypes.get(unit1.ownerId);
		moveUnit(
				unit1, target, prog.minLevel,
				prog.maxLevel, false
		);
	}

	/**
	 * Finds the nearest living enemy; near-equal distances are decided randomly.
	 *
	 * @param unit1 the searching unit.
	 * @return the enemy's id, or -1.
	 */
	private int findNearestUnit(Unit unit1) {
		int best = -1;
		long bestDist = 2000000000L;

		Enumeration enumeration =
				unitList.elements();
		while (enumeration.hasMoreElements()) {
			Unit unit2;
			if ((unit2 = (Unit)
					enumeration.nextElement()
			).teamId != unit1.teamId
					&& !unit2.dead) {
				long dx = unit2.x - unit1.x;
				long dy = unit2.y - unit1.y;
				long dist = dx * dx + dy * dy;

				// Squared distances within 400 of the best count as a tie, decided by a coin flip
				// that consumes a draw; the result depends on the order of unitList.
				if (Math.abs(bestDist - dist) <= 400L) {
					if (random.nextScaled(100L)
							>= 50L) {
						bestDist = dist;
						best = unit2.exitCell;
					}
				} else if (dist < bestDist) {
					bestDist = dist;
					best = unit2.exitCell;
				}
			}
		}
		return best;
	}

	/**
	 * Sets a unit's target and destination.
	 *
	 * @param unit1   the unit.
	 * @param target  target unit id, or a negative value for a plain position.
	 * @param tx      destination X.
	 * @param ty      destination Y.
	 * @param instant whether the order comes from a command.
	 */
	private void moveUnit(
			Unit unit1, int target, int tx, int ty,
			boolean instant
	) {
		// Command orders always apply. A negative target clears following but keeps anchorX.
		if (instant) {
			if (target >= 0)
				unit1.anchorX = (short) target;
			unit1.anchorY = (short) target;
			unit1.walkX = (short) tx;
			unit1.walkY = (short) ty;
			unit1.path.skipToEnd();
			unit1.aura = null;
			BattleScreen.queueEffect(
					unit1.ownerId == header.kind, target, tx, ty
			);
			return;
		}

		// Automatic orders that repeat the current target are ignored, so the route is not reset
		// every step.
		if (target < 0 || unit1.anchorY != target
				|| unit1.anchorX != target) {
			if (target < 0) {
				int[] pos =
						findPathFrom(unit1, tx, ty);
				tx = pos[0];
				ty = pos[1];
			}
			if (target >= 0)
				unit1.anchorX = (short) target;

			unit1.anchorY =
					(short) target;
			unit1.walkX = (short) tx;
			unit1.walkY = (short) ty;
			unit1.path.skipToEnd();
		}
	}

	/**
	 * Selects a hero, removing the owner's other living units.
	 *
	 * @param id the unit id.
	 */
	public final void selectUnit(
			int id
	) {
		Unit unit;
		if ((unit = getUnit(id)) == null) return;

		// Choosing a hero kills its owner's other living units.
		if (unit.highlighted) {
			Enumeration enumeration =
					unitList.elements();
			while (enumeration.hasMoreElements()) {
				Unit unit2;
				if ((unit2 = (Unit)
						enumeration.nextElement()
				) != unit
						&& unit2.ownerId == unit.ownerId
						&& !unit2.dead) {
					unit2.kill(this, false);
				}
			}
		}
	}

	/**
	 * Advances projectiles: starts caster dashes, applies impacts and summons,
	 * and removes projectiles whose end animation has finished.
	 *
	 * @param elapsed elapsed simulation time in milliseconds.
	 */
	private void updateQueue(int elapsed) {
		for (int idx = 0; idx < effects.size(); idx++) {
			AnimationFrame fx = (AnimationFrame)
					effects.elementAt(idx);
			boolean flag;
			if (getUnit(fx.sourceId) != null) {
				// After impact, the projectile plays its end animation and is removed when that
				// animation finishes.
				if (fx.duration >= fx.data.flightTime) {
					fx.duration += elapsed;
					if (AssetRegistry.unitInfos[fx.getAnimIndex()].isFinished(
							fx.duration
					)) {
						flag = true;
					} else {
						flag = false;
					}
				} else {
					boolean dashStarted = false;
					// dashStarted makes the dash fire only in the step where duration first
					// reaches keys.
					if (fx.duration >= fx.data.keys
							&& fx.duration > 0) {
						dashStarted = true;
					}
					fx.duration += elapsed;
					// caster dash
					if (fx.data.coins > 0
							&& !dashStarted
							&& fx.duration >= fx.data.keys) {
						Unit dasher;
						if ((dasher =
								getUnit(fx.sourceId)) != null) {
							int destX = fx.destX;
							int destY = fx.destY;
							Unit target;
							if ((target =
									getUnit(fx.targetId)) != null) {
								destX = target.x;
								destY = target.y;
							}
							LevelConfig data;
							if ((data = fx.data).coins > 0) {
								if (dasher.dashBlockTime
										<= 0) {
									int[] pos = findPath(
											destX, destY
									);
									dasher.statB = data.coins;
									dasher.statC = data.coins;
									dasher.statD = dasher.x;
									dasher.statE = dasher.y;
									dasher.statF = pos[0];
									dasher.statG = pos[1];

									if (fx.targetId != fx.sourceId) {
										if (target != null && target.teamId != dasher.teamId) {
											dasher.anchorX = (short) fx.targetId;
											dasher.anchorY = (short) fx.targetId;
										} else {
											dasher.anchorY = -1;
											dasher.walkX = (short) pos[0];
											dasher.walkY = (short) pos[1];
										}
									}
									dasher.path.skipToEnd();
								}
							}
						}
					}

					// Impact happens once; afterwards duration >= flightTime sends the projectile to
					// the first branch.
					if (fx.duration >= fx.data.flightTime) {
						// impact
						Unit source =
								getUnit(fx.sourceId);
						int destX = fx.destX;
						int destY = fx.destY;
						Unit target;
						if ((target =
								getUnit(fx.targetId)) != null) {
							destX = target.x;
							destY = target.y;
						}
						// summon
						if (fx.data.subStage != null) {
							int[] pos = findPath(
									destX, destY
							);
							Progress prog =
									(Progress) unitTypes.get(source.ownerId);
							Unit summoned = fx.data.subStage;
							placeUnit(
									prog, summoned, pos
							);

							// keep at most subStageCount summons per ability
							if (fx.data.subStageCount > 0) {
								Integer key = fx.spriteId;
								Vector vector;
								if ((vector = (Vector)
										prog.slots.get(key)
								) == null) {
									vector = new Vector();
									prog.slots.put(
											key, vector
									);
								}
								vector.addElement(
										Integer.valueOf(
												summoned.exitCell
										)
								);
								// The oldest summon of this ability id is killed once the count
								// exceeds the limit.
								if (vector.size() > fx.data.subStageCount) {
									int oldest =
											((Integer) vector.elementAt(0)
											).intValue();
									vector.removeElementAt(0);
									Unit expired;
									if ((expired =
											getUnit(oldest)
									) != null) {
										expired.kill(this, true);
									}
								}
							}
						}
						if (fx.data.areaRadius > 0) {
							// area effect
							Enumeration enumeration =
									unitList.elements();
							while (enumeration.hasMoreElements()) {
								Unit other =
										(Unit) enumeration.nextElement();
								// solid hits allies, blocked hits enemies and hidden hits allied
								// heroes; the caster itself can be hit.
								boolean hit = source.teamId == other.teamId
										&& fx.data.solid;
								hit = hit
										|| source.teamId != other.teamId
										&& fx.data.blocked;
								hit = hit
										|| source.teamId == other.teamId
										&& fx.data.hidden
										&& other.highlighted;
								if (hit) {
									int dx = other.x - destX;
									int dy = other.y - destY;
									if (dx * dx
											+ dy * dy <= fx.data.areaRadius * fx.data.areaRadius) {
										applyAbility(
												fx.sourceId, fx.castX,
												fx.castY, destX, destY,
												fx.data, other,
												fx.targetId,
												fx.getSpriteIndex()
										);
										applyReaction(
												other, fx.data, source
										);
									}
								}
							}
						} else
						// Direct target
						{
							if (target == null) {
								applyReaction(
										null, fx.data,
										source
								);
							} else {
								applyAbility(
										fx.sourceId, fx.castX,
										fx.castY, destX, destY,
										fx.data, target,
										fx.targetId,
										fx.getSpriteIndex()
								);
								applyReaction(
										target, fx.data,
										source
								);
							}
						}
					}
					flag = false;
				}
			} else {
				flag = false;
			}
			if (flag) {
				// idx steps back so the next projectile is not skipped.
				effects.removeElementAt(idx);
				idx--;
			}
		}
	}

	/**
	 * Applies an ability's effects to one unit.
	 *
	 * @param sourceId casting unit id.
	 * @param castX    X position used for knockback from the aimed target.
	 * @param castY    Y position used for knockback from the aimed target.
	 * @param destX    impact X position.
	 * @param destY    impact Y position.
	 * @param cfg      the ability data.
	 * @param unit1    the affected unit.
	 * @param targetId the aimed target id.
	 * @param overlay  overlay animation to show, or negative.
	 */
	private void applyAbility(
			int sourceId, int castX, int castY,
			int destX, int destY, LevelConfig cfg, Unit unit1, int targetId, int overlay
	) {
		long l1;
		Unit src = getUnit(sourceId);
		Progress srcType =
				(Progress) unitTypes.get(src.ownerId);

		Progress dstType =
				(Progress) unitTypes.get(unit1.ownerId);

		if (cfg.bonusStage != null) {
			unit1.attachAlt(
					cfg.bonusStage, cfg.bonusCount
			);
		}

		if (cfg.damage > 0) {
			int l1Res;
			if (cfg.enabled) {
				int attack = (int)
						Math.max(
								scaleByPercent((long) src.stats.
										attack, src.attackBonus
								), 1L
						);
				int defense = (int)
						Math.max(
								scaleByPercent((long) unit1.stats.
										defense, unit1.defenseBonus
								), 1L
						);

				l1Res =
						(int) ((long) cfg.damage * (
								(int)
										random.nextScaled(delayRange - delayBase) + delayBase
						) / 1000L * attack / defense);
			} else {
				l1Res =
						(int) ((long) cfg.damage * (
								(int)
										random.nextScaled(delayRange - delayBase) + delayBase
						) / 1000L);
			}
			unit1.tickMove(
					this, applyArmour(unit1, l1Res), null
			);

			if (overlay >= 0) {
				unit1.setOverlay(
						overlay,
						src.x - unit1.x >= 0 ? (byte) 0 : (byte) 1
				);
			}

			unit1.setFacing(unit1.x - src.x < 0);
		}
		if (cfg.mana > 0) {
			int[] pos = findPath(destX, destY);
			unit1.statB = cfg.mana;
			unit1.statC = cfg.mana;
			unit1.statD = unit1.x;
			unit1.statE = unit1.y;
			unit1.statF = pos[0];
			unit1.statG = pos[1];

			unit1.walkX = (short) pos[0];
			unit1.walkY = (short) pos[1];
			unit1.path.skipToEnd();
		}

		if (cfg.damage < 0) {
			// negative amount heals, boosted by the caster's tier
			int l1Res = (int)
					((long) -cfg.damage * (
							1000 + srcType.tiers[12]
					) * (
							(int)
									random.nextScaled(delayRange - delayBase) + delayBase
					) / 1000000L);
			// Example: damage -100, tiers[12] of 200 and a factor of 1000 heal 100 * 1200 * 1000 /
			// 1000000 = 120.
			unit1.tickHit((long) l1Res, (Sprite) null);
		}

		if (cfg.stun > 0) {
			// Stun is reduced by the target's startTick percent and only replaces a weaker stun.
			int stun =
					cfg.stun * (100 - unit1.startTick) / 100;
			if (!unit1.stunned || stun > unit1.stunTime) {
				unit1.stunTime = stun;
				unit1.stunned = true;
			}
		}

		if (cfg.reduction > 0) {
			// A damage reduction replaces the current one only if its strength times duration is
			// larger.
			if (unit1.reductionTime <= 0 || cfg.reduction
					* cfg.reductionTime > unit1.reductionTime
					* unit1.reduction) {
				unit1.reductionTime = cfg.reductionTime;
				unit1.reduction = cfg.reduction;
			}
		}

		if (cfg.walkBlock > 0) {
			if (unit1.walkBlockTime <= 0 || cfg.walkBlock > unit1.walkBlockTime) {
				unit1.walkBlockTime = cfg.walkBlock;
			}
		}

		Progress silenced;
		// penalty raises the owner's rank timer; while it is above zero, no XP is gained.
		if (cfg.penalty > 0 && unit1.highlighted
				&&
				(silenced =
						(Progress) unitTypes.get(unit1.ownerId)
				) != null && cfg.penalty > silenced.rank) {
			silenced.rank = cfg.penalty;
		}

		if (cfg.dashBlock > 0) {
			if (unit1.dashBlockTime <= 0 || cfg.dashBlock > unit1.dashBlockTime) {
				unit1.dashBlockTime = cfg.dashBlock;
			}
		}

		Progress locked;
		if (cfg.width > 0 && unit1.highlighted
				&&
				(locked =
						(Progress) unitTypes.get(unit1.ownerId)
				) != null) {
			int[] entry;
			(entry =
					new int[1 + cfg.tiles.length])[0] =
					cfg.width;
			System.arraycopy(
					cfg.tiles, 0, entry, 1,
					cfg.tiles.length
			);
			// Entry layout is [remaining time, tiles...]; stepBattle counts entry[0] down and
			// drops the entry at zero.
			locked.groups.addElement(entry);
		}

		if (cfg.attackBlock > 0) {
			if (unit1.attackBlockTime <= 0 || cfg.attackBlock > unit1.attackBlockTime) {
				unit1.attackBlockTime = cfg.attackBlock;
			}
		}

		if (cfg.damageBonus != 0) {

			unit1.damageBonus += cfg.damageBonus;
			if (cfg.damageBonus < 0) {
				unit1.addEffect(
						AssetRegistry.buffDmgDown
				);
			} else {
				unit1.addEffect(
						AssetRegistry.buffDmgUp
				);
			}
		}

		if (cfg.hpBonus != 0) {
			if (cfg.hpBonus < 0) {
				unit1.addEffect(
						AssetRegistry.buffHealDown
				);
			} else {
				unit1.addEffect(
						AssetRegistry.buffHealUp
				);
			}
			// Max hp changes keep the health fraction. Example: baseHp 1000 with hpBonus going
			// from 0 to 50000 raises max from 1000 to 1500 and hp from 400 to 600; hp stays within
			// 1..max.
			long a1 = scaleByPercent(unit1.maxHp, unit1.hpBonus);

			unit1.hpBonus = unit1.hpBonus + cfg.hpBonus;

			long a2 = scaleByPercent(unit1.maxHp, unit1.hpBonus);
			unit1.hpCap = a2;
			unit1.startTimer();

			// keep the same fraction of health
			unit1.hp = (int)
					(a2 * unit1.hp / a1);

			if (unit1.hp <= 0L) unit1.hp = 1L;
			if (unit1.hp > a2) unit1.hp = (int) a2;
		}

		if (cfg.xp != 0 && unit1.highlighted) {
			Progress owner;
			(owner = getUnitType(unit1.ownerId)
			).addXp(cfg.xp);
		}

		if (cfg.attackBonus != 0) {
			unit1.attackBonus += cfg.attackBonus;
			if (cfg.attackBonus < 0) {
				unit1.addEffect(
						AssetRegistry.buffAttackDown
				);
			} else {
				unit1.addEffect(
						AssetRegistry.buffAttackUp
				);
			}
		}

		if (cfg.defenseBonus != 0) {
			unit1.defenseBonus += cfg.defenseBonus;
			if (cfg.defenseBonus < 0) {
				unit1.addEffect(
						AssetRegistry.buffDefDown
				);
			} else {
				unit1.addEffect(
						AssetRegistry.buffDefUp
				);
			}
		}

		if (cfg.hasteBonus != 0) {
			unit1.hasteBonus += cfg.hasteBonus;
			if (cfg.hasteBonus < 0) {
				unit1.addEffect(
						AssetRegistry.buffSpeedDown
				);
			} else {
				unit1.addEffect(
						AssetRegistry.buffSpeedUp
				);
			}
		}

		if (cfg.moveBonus != 0) {
			unit1.moveBonus = unit1.moveBonus + cfg.moveBonus;
			if (cfg.moveBonus < 0) {
				unit1.addEffect(
						AssetRegistry.buffMoveDown
				);
			} else {
				unit1.addEffect(
						AssetRegistry.buffMoveUp
				);
			}
		}

		if (cfg.rangeBonus != 0) {
			unit1.rangeBonus = unit1.rangeBonus + cfg.rangeBonus;
			if (cfg.rangeBonus < 0) {
				unit1.addEffect(
						AssetRegistry.buffRangeDown
				);
			} else {
				unit1.addEffect(
						AssetRegistry.buffRangeUp
				);
			}
		}

		if (cfg.armor != 0) {
			unit1.stats.blockChance += cfg.armor;
			if (cfg.armor < 0) {
				unit1.addEffect(
						AssetRegistry.buffFriendsDown
				);
			} else {
				unit1.addEffect(
						AssetRegistry.buffFriendsUp
				);
			}
		}

		if (cfg.shield != 0) {
			unit1.stats.critDamage += cfg.shield;
			if (cfg.shield < 0) {
				unit1.addEffect(
						AssetRegistry.buffEnemysDown
				);
			} else {
				unit1.addEffect(
						AssetRegistry.buffEnemysUp
				);
			}
		}

		if (cfg.bonus != 0) {
			unit1.stats.thorns += cfg.bonus;
			if (cfg.bonus < 0) {
				unit1.addEffect(
						AssetRegistry.buffAnsDown
				);
			} else {
				unit1.addEffect(
						AssetRegistry.buffAnsUp
				);
			}
		}

		if (cfg.burn > 0) {
			l1 = cfg.burn
					* (100 - dstType.tiers[3])
					/ 100;
			if (!unit1.burning || l1 > unit1.burnStrength) {
				unit1.burning = true;
				unit1.burnStrength = (int) l1;
				unit1.burnTimer = burnPeriod;
				unit1.addEffect(AssetRegistry.buffAcidAdd);
			}
		}

		if (cfg.poison > 0) {
			// stacks with an active effect
			if (unit1.poisonStrength <= 0) {
				unit1.poisonTimer = poisonPeriod;
			}
			unit1.poisonStrength += cfg.poison;
			unit1.addEffect(AssetRegistry.buffPoisAdd);
		}

		if (cfg.regen > 0) {
			if (unit1.regenStrength <= 0) {
				unit1.regenTimer = regenPeriod;
			}
			unit1.regenStrength += cfg.regen;
			unit1.addEffect(AssetRegistry.buffRegenAdd);
		}

		if (cfg.cureStun > 0) {
			if (unit1.stunned)
				unit1.stunTime = Math.max(
						0, unit1.stunTime - cfg.cureStun
				);
			unit1.addEffect(AssetRegistry.buffParalizeRemove);
		}

		if (cfg.cureBurn > 0) {
			if (unit1.burning)
				unit1.burnStrength = Math.max(
						0, unit1.burnStrength - cfg.cureBurn
				);
			unit1.addEffect(AssetRegistry.buffAcidRemove);
		}

		if (cfg.curePoison > 0) {
			if (unit1.poisonStrength > 0)
				unit1.poisonStrength = Math.max(
						0, unit1.poisonStrength - cfg.curePoison
				);
			unit1.addEffect(AssetRegistry.buffPoisRemove);
		}

		// knock away
		if (cfg.knockback > 0) {
			long dx;
			long dy;
			long dist;
			long[] ls = new long[2];
			// The direction is taken from the cast point when this is the aimed unit, else from
			// the caster when visible, else from the impact point.
			if (targetId >= 0 && unit1.exitCell == targetId) {
				dx = unit1.x - castX;
				dy = unit1.y - castY;
				ls[0] = dx;
				ls[1] = dy;
			} else if (cfg.visible) {
				dx = unit1.x - src.x;
				dy = unit1.y - src.y;
				ls[0] = dx;
				ls[1] = dy;
			} else {
				dx = unit1.x - destX;
				dy = unit1.y - destY;
				ls[0] = dx;
				ls[1] = dy;
			}
			// dist is forced to 1, so a unit on the origin gets a zero push instead of a division
			// by zero.
			if ((dist =
					MathUtil.integerSqrt(dx * dx + dy * dy)
			) == 0L) {
				dist = 1L;
			}
			ls[0] = dx * cfg.knockback / dist;
			ls[1] = dy * cfg.knockback / dist;
			unit1.setPath(
					new int[] { (int) ls[0], (int) ls[1] },
					Math.abs(cfg.knockback) * knockbackScale
			);
		}

		// pull in
		if (cfg.knockback < 0) {
			long dx;
			long dy;
			long dist;
			long[] ls = new long[2];
			if (targetId >= 0 && unit1.exitCell == targetId) {
				dx = castX - unit1.x;
				dy = castY - unit1.y;
				ls[0] = dx;
				ls[1] = dy;
			} else if (cfg.visible) {
				dx = src.x - unit1.x;
				dy = src.y - unit1.y;
				ls[0] = dx;
				ls[1] = dy;
			} else {
				dx = destX - unit1.x;
				dy = destY - unit1.y;
				ls[0] = dx;
				ls[1] = dy;
			}
			if ((dist =
					MathUtil.integerSqrt(dx * dx + dy * dy)
			) == 0L) {
				dist = 1L;
			}
			ls[0] = dx * -cfg.knockback / dist;
			ls[1] = dy * -cfg.knockback / dist;
			unit1.setPath(
					new int[] { (int) ls[0], (int) ls[1] },
					Math.abs(cfg.knockback) * knockbackScale
			);
		}
	}

	/**
	 * Applies thorns damage and life steal back to the caster.
	 *
	 * @param unit1 the hit unit, or null when nothing was hit.
	 * @param cfg   the ability data.
	 * @param unit2 the caster.
	 */
	private void applyReaction(
			Unit unit1, LevelConfig cfg, Unit unit2
	) {
		if (unit1 != null) {
			if (cfg.damage > 0 && cfg.enabled) {
				unit2.tickMove(
						this,
						applyArmour(
								unit2,
								(long) (cfg.damage
										* unit1.stats.thorns / 100)
						), null
				);
			}
			// Life steal is lifeSteal per 100000 of the damage, capped by hp * 1000. Example: damage
			// 5000, hp 10 and lifeSteal 20000 heal 5000 * 20000 / 100000 = 1000.
			if (cfg.lifeSteal > 0) {
				unit2.tickHit(
						Math.min(
								cfg.damage,
								unit1.hp * 1000L
						) * cfg.lifeSteal / 100000L,
						null
				);
			}
		}
	}

	/** Snapshots waiting to be taken. */
	private Vector pendingSnapshots = new Vector();
	/** Latest full snapshot; replaced by newer ones. */
	private Projectile pendingFrame = null;
	private final Object snapshotLock = new Object();
	private long lastSnapshotTime = 0L;
	/**
	 * Reset by an ability command from the local player.
	 */
	public int selectedUnit = -1;
	public boolean selecting = false;
	public int pendingCount = 0;
	public int cooldown = -1;

	static {
		int[][] offsets = { { -18, -10 }, { -17, -25 } };
		delayBase = 500;
		delayRange = 1500;
	}

	/**
	 * Drains the queued snapshots; the latest full snapshot is added at most
	 * once per turnLength.
	 *
	 * @return the queued snapshots.
	 */
	public final Projectile[] takeSnapshots() {
		Projectile[] frames;
		synchronized (snapshotLock) {
			boolean flush = false;
			long now;
			// The latest kind-2 snapshot goes out at most once per turnLength (1200 ms); in
			// between it is held and may be replaced.
			if (pendingFrame != null
					&& (
					now = GameUtils.currentTime
			) - lastSnapshotTime >= turnLength) {
				lastSnapshotTime = now;
				flush = true;
			}

			frames = new Projectile[pendingSnapshots.size()
					+ (flush ? 1 : 0)];

			int count = 0;
			Enumeration enumeration =
					pendingSnapshots.elements();
			while (enumeration.hasMoreElements()) {
				frames[count] =
						(Projectile) enumeration.nextElement();
				count++;
			}

			if (flush) {
				// add latest snapshot
				frames[count] = pendingFrame;
				pendingFrame = null;
			}

			pendingSnapshots.removeAllElements();
		}
		return frames;
	}

	/**
	 * Queues a snapshot. Kind 2 replaces the latest full snapshot; others are appended.
	 *
	 * @param frame the snapshot.
	 */
	public final void queueSnapshot(
			Projectile frame
	) {
		synchronized (snapshotLock) {
			switch (frame.kind) {
				case 2 : {
					pendingFrame = frame;
					break;
				}
				default : {
					pendingSnapshots.addElement(frame);
					break;
				}
			}
		}
	}

	/**
	 * Draws all projectiles along their path from caster to target.
	 */
	public final void drawEffects(Painter painter) {
		synchronized (lock) {
			for (int idx = 0; idx < effects.size();
				 idx++) {
				AnimationFrame fx =
						(AnimationFrame) effects.elementAt(idx);

				Unit unit1 = getUnit(fx.sourceId);
				Unit unit2 = getUnit(fx.targetId);

				// Skipped when the caster is gone or the aimed unit no longer exists.
				if (unit1 == null
						|| fx.targetId >= 0 && unit2 == null) continue;

				int sourceHeight = unit1.calcDefense(0);
				int targetHeight = sourceHeight;

				int destX = fx.destX;
				int destY = fx.destY;
				if (unit2 != null) {
					destX = unit2.x;
					destY = unit2.y;
					targetHeight = unit2.calcDefense(0);
				}

				int dx = destX - unit1.x;
				int dy = destY + targetHeight / 2
						- (unit1.y + sourceHeight / 2);

				// Position is interpolated by min(duration, flightTime) / flightTime, so the
				// projectile stops at the target; flightTime must be nonzero.
				int drawX = unit1.x + dx
						* Math.min(
						fx.duration, fx.data.flightTime
				)
						/ fx.data.flightTime;
				int drawY = unit1.y + sourceHeight / 2
						+ dy * Math.min(
						fx.duration, fx.data.flightTime
				)
						/ fx.data.flightTime;

				AnimSprite sprite = AssetRegistry.unitInfos[fx.getAnimIndex()];
				sprite.draw(
						painter,
						Math.max(
								0, Math.min(
										fx.duration / sprite.frameDelay, sprite.frameTotal - 1
								)
						),
						drawX - sprite.halfWidth, drawY - sprite.halfHeight,
						fx.facingRight
				);
			}
		}
	}

	/**
	 * Draws the attack arcs of attacking units.
	 */
	public final void drawMarkers(Painter painter) {
		synchronized (lock) {
			Enumeration enumeration =
					unitList.elements();
			while (enumeration.hasMoreElements()) {
				Unit unit1;
				if ((unit1 =
						(Unit) enumeration.nextElement()
				).timed) {
					Unit target;
					if ((target =
							getUnit(unit1.seq)) != null) {
						Unit.drawArc(
								painter, unit1.timerCount,
								unit1.group, unit1.maxRange,
								unit1.minHeight, unit1.extra,
								unit1.x, unit1.y, unit1.side,
								target.x, target.y, target.calcDefense(0));
					}
				}
			}
		}
	}

	/**
	 * Adds the sprites of all units and map events to the sprite list, with
	 * selection markers and off-screen icons.
	 *
	 * @param camera          camera used for off-screen icons.
	 * @param targets         target markers to highlight units in.
	 * @param list            sprite list receiving the sprites.
	 * @param highlightUnit   mark the player's own unit.
	 * @param useButtonOffset mark the player's allies.
	 * @param forcedMove      mark the player's enemies.
	 * @param sprites         receives the off-screen icons.
	 */
	public final void collectVisible(
			Camera camera, Vector targets, SpriteList list,
			boolean highlightUnit, boolean useButtonOffset,
			boolean forcedMove, Vector sprites
	) {
		synchronized (lock) {
			Enumeration enumeration =
					unitList.elements();
			while (enumeration.hasMoreElements()) {
				Unit unit =
						(Unit) enumeration.nextElement();
				boolean flag = true;
				int selectType = -1;
				// targetBottle wins over all player-based marks. The other marks are tried in
				// order, and only the first that matches applies.
				if (BattleScreen.targetBottle
						== unit.exitCell) {
					flag = false;
					selectType = 2;
				} else if (this.playerUnit != null) {
					if (highlightUnit && this.playerUnit.exitCell
							== unit.exitCell) {
						selectType = 3;
					} else
					if (useButtonOffset
							&& this.playerUnit.teamId
							== unit.teamId) {
						selectType = 3;
					} else
					if (forcedMove
							&& this.playerUnit.teamId
							!= unit.teamId) {
						selectType = 4;
					} else
					// the player's current target
					if (this.playerUnit.anchorX == unit.exitCell) {
						selectType = 4;
					}
				}

				// Any matching marker sets mark 2, overriding the marks above.
				if (targets.size() > 0) {
					for (int i3 = 0;
						 i3 < targets.size(); i3++) {
						TargetMarker marker;
						if ((marker =
								(TargetMarker)
										targets.elementAt(i3)
						).dirty
								&& unit.exitCell == marker.startTime
								|| marker.active
								&& unit.teamId == marker.duration
								&& MathUtil.isWithinRadius(
								unit.x, unit.y,
								marker.centerX, marker.centerY, marker.radius
						)
								|| marker.visible
								&& unit.teamId != marker.duration
								&& MathUtil.isWithinRadius(
								unit.x, unit.y,
								marker.centerX, marker.centerY, marker.radius
						)) {
							selectType = 2;
						}
					}
				}

				if (selectType >= 0) {
					// The sort key is normally y. The targetBottle mark uses a key larger than any
					// map y, so it sorts after every unit.
					short offset = flag
							? unit.y : (short) (
							GameController.currentMap.pixelHeight + Viewport.height
					);

					int[] mask = unit.getMask();
					list.insertSorted(
							new Dust(
									unit.x, unit.y,
									offset,
									mask[0] - 2, mask[1] - 2,
									mask[3] - 2, mask[2] - 2,
									selectType
							)
					);
				}

				list.insertSorted(
						PooledSprite.obtain(
								unit.x, unit.y, unit.y, unit, this
						)
				);

				// off-screen icon
				BattleSprite bs;
				if ((bs =
						BattleSprite.obtain(
								camera, unit.x, unit.y
						)) != null) {
					switch (unit.compareTeam(this)) {
						case 0 : {
							bs.attachImage(
									AssetRegistry.worldMapPlayer
							);
							break;
						}
						case 2 : {
							bs.attachImage(
									AssetRegistry.myOffscreenIcon
							);
							break;
						}
						default : {
							bs.attachImage(
									AssetRegistry.enemyOffscreenIcon
							);
							break;
						}
					}
					sprites.addElement(bs);
				}
				unit.visible = true;
			}

			for (int idx = 0; idx < events.size();
				 idx++) {
				list.insertSorted(
						(MapObject) events.elementAt(idx)
				);
			}
		}
	}

	/**
	 * Returns whether the end marker has been received.
	 */
	public final boolean isBattleOver() {
		return battleOver;
	}

	/**
	 * Returns the number of steps left to run at half length.
	 */
	public final int getBacklog() {
		return backlog;
	}

	/**
	 * Returns the player's unit, or the first highlighted unit of the roster
	 * when it is not known.
	 */
	protected final Unit findLeader() {
		synchronized (lock) {
			// This falls back to the first highlighted unit of the roster.
			if (playerUnit == null) {
				Unit found = null;
				Unit[] units = getRosterUnits();
				for (int idx = 0; idx < units.length;
					 idx++) {
					if (found == null) {
						if (units[idx].highlighted) {
							found = units[idx];
						}
					}
				}
				return found;
			} else {
				return playerUnit;
			}
		}
	}

	protected final Unit[] getAllUnits() {
		Unit[] units;
		synchronized (lock) {
			units = new Unit[unitList.size()];
			int count = 0;

			Enumeration enumeration =
					unitList.elements();
			while (enumeration.hasMoreElements()) {
				units[count] =
						(Unit) enumeration.nextElement();
				count++;
			}
		}
		return units;
	}

	// units of the local roster that still exist
	protected final Unit[] getRosterUnits() {
		if (this.header == null) {
			return new Unit[0];
		}

		Unit[] units;
		synchronized (lock) {
			Vector vector = new Vector();
			Enumeration enumeration =
					this.header.items.elements();
			while (enumeration.hasMoreElements()) {
				Unit unit1;
				if ((unit1 =
						getUnit(((Integer) enumeration.nextElement()
						).intValue())
				) != null) {
					vector.addElement(unit1);
				}
			}

			units = new Unit[vector.size()];
			int count = 0;
			Enumeration enumeration1 =
					vector.elements();
			while (enumeration1.hasMoreElements()) {
				units[count] =
						(Unit) enumeration1.nextElement();
				count++;
			}
		}
		return units;
	}
}
