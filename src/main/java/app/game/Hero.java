/*
 * Holds the player's hero on top of Actor: settings, stats, the MobType items in buffs, the
 * BattleMatch records in entries and the ObjectInfo targets. The cost checks fold a cost list into
 * per-key shortfalls and subtract buff counts, and canAfford, resolveCosts and pickBest each read
 * that shortfall map. Each frame, tick regenerates energy, counts down timers, reacts when gold
 * reaches or leaves zero and pulls the goal point toward the hero. Within a frame, move calls come
 * before finishMove. readBuff decodes one item from a stream.
 */
package app.game;

import app.GameController;
import app.StateManager;
import app.core.GameUtils;
import app.game.battle.BattleMatch;
import app.model.SequenceTask;
import game.Motion;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Controlled character (hero): position, stats and entry lists.
public class Hero extends Actor {
	/**
	 * Shared instance created at class load at position (240, 240).
	 */
	public static final Hero defaultInstance = new Hero( 240, 240, 0, 0 );
	public Vector entries=new Vector();
	
	public static String label=null;
	public int chatFilter=0;
	public boolean autoRepair=true;
	public boolean declineTrades=false;
	public boolean declineBattles=false;
	public boolean declineSquadInvites=false;
	public int compassMode=3;
	/** The walk on the world map (GameScreen2): pixels per 50 ms. */
	public int walkSpeed=3;
	public int hudMode=1;
	// deaths counter and the hudMode last drawn on the map screen (GameScreen2)
	public int deaths;
	public int shownHudMode;
	public boolean showMinimap=true;
	public int selectedIndex=-1;
	public String title=null;
	public boolean dead=false;
	public String message="";

	public boolean locked=false;
	public int id=0;
	public byte kind;
	public int phase;

	public String[][] table=new String[0][];
	
	public final Object lock = new Object();
	/**
	 * MobType items; the cost checks, totalFor, hasEnough, countIdle and markAllDirty all walk
	 * this vector, matching items by mask.
	 */
	public Vector buffs=new Vector();

	public boolean waiting;

	public int targetX=-1,targetY=-1;
	public int goalX=-1, goalY=-1;
	public int facing=1;
	public int attackPower;
	public int defense;
	public int bonus;
	public boolean shielded=false;
	public long shieldTime = 0;
	public byte effectKind = -1;

	public long effectTimer = 0;

	public int stock=0;



	public int reserve=0;
	
	public String nameText;


	public String description;
	public int coins;

	public int hunger;
	public int level;
	public int gold;
	public int crystals;
	public int race;
	
	public byte moveMode = 0;

	public long idleTime = 0;
	public boolean painted;
	/**
	 * Motion state seen on the previous tick; idleTime restarts whenever the state differs from
	 * it.
	 */
	private int lastState = -1;
	
	public int capacity=0x3e8;



	public Pose stats=new Pose();
	public int rank=-2;

	public int kills=0;
	public int minDamage=-13, maxDamage=0;


	public int regenRate;


	public int armor;

	public int agility;

	public int maxEnergy;








	public int mana;
	public int maxMana;

	public int luck;

	public int morale;




	public int fatigue;
	
	
	public int ammo;

	public int arrows;



	public int reach;
	public int keys;

	public int potions;

	public int scrolls;


	public int experienceNeeded;

	public int stone;

	public int iron;



	public int energy;




	public int wealth;







	public int slot;

	// per-location levels, bonuses and their clamped sums
	public int[] slotLevels;
	public int[] slotBonuses;
	public int[] slotTotals;

	public int experience;
	public int skillPoints;

	/**
	 * Per-stat sums rebuilt by recomputeStats, indexed by a Location's price, so every price must
	 * lie in 0..19.
	 */
	public int[] tally = new int[20];
	public Vector pendingList = new Vector();
	/**
	 * ObjectInfo entries; the first one's offsets become targetX and targetY in refreshTarget, and
	 * tick hides or shows them as gold reaches or leaves zero.
	 */
	public Vector targets=new Vector();

	

	/**
	 * True while gold sits at zero, so tick acts only on the transition.
	 */
	private boolean frozen;
	
	public int pending=0;
	
	public static int instanceCount=0;
	public static int nextId=0;




	

	/**
	 * The three slot arrays are sized from Location.count when the hero is built, and
	 * recomputeStats indexes them up to Location.count, so that count must not grow after a Hero
	 * exists.
	 */
	public Hero( final int i, final int j, final int k, final int l ) {
		super( ( short ) i, ( short ) j, ( short ) 0, ( short ) 0 );
		coins = 0;
		slot = 0;
		tickAccum='\0';
		tickRemainder='\0';
		buffs.removeAllElements();
		slotLevels= new int[ Location.count ];
		slotBonuses= new int[ Location.count ];
		slotTotals= new int[ Location.count ];
		
	
	}




	/**
	 * Returns the first entry whose attacker or defender has this sideNumber, with the attacker
	 * checked first; null when none matches.
	 */
	public final BattleMatch findEntry(final int id) {
		for (int i=0; i<entries.size(); i++) {
			BattleMatch match;
			if (  ( ( BattleMatch ) entries.elementAt( i ) ).attacker.sideNumber==id  ) {
				return (match=( ( BattleMatch ) entries.elementAt( i ) ));
			} else if (  ( ( BattleMatch ) entries.elementAt( i ) ).defender.sideNumber==id  ) {
				return (match=( ( BattleMatch ) entries.elementAt( i ) ));
			}
		}
		return null;
	}
	

	



	
	/**
	 * Linear search on matchNumber; null when no entry matches.
	 */
	public final BattleMatch findEntryBySlot(final int usrId) {
		for (int i=0; i<entries.size(); i++) {
			BattleMatch match;
			if (  ( ( BattleMatch ) entries.elementAt( i ) ).matchNumber==usrId  ) {
				return (match=( ( BattleMatch ) entries.elementAt( i ) ));
			}
		}
		return null;
	}
		
	

	/**
	 * Sums count over every buff whose mask equals j; 0 when none match.
	 */
	public final int totalFor(final long j) {
		int total = 0;
		final Enumeration elements = buffs.elements();
		while (elements.hasMoreElements()) {
			final MobType next = (MobType) elements.nextElement();
			if (next.mask == j) {
				total += next.count;
			}
		}
		return total;
	}


	/**
	 * True when collectCosts leaves no shortfall, that is, the held buffs cover every cost entry.
	 */
	public final boolean canAfford(final ItemRecord[] array, final boolean checkWealth) {
		final Hashtable collectCosts = this.collectCosts(array, true);
		return collectCosts.size()<=0;
	}








	/**
	 * Returns the unmet part of the cost as records whose version is the quantity still missing,
	 * in Hashtable key order; the array is empty when everything is covered.
	 */
	public final ItemRecord[] resolveCosts(final ItemRecord[] cost, final boolean checkWealth) {
		final Hashtable collectCosts = this.collectCosts(cost, true);
		final ItemRecord[] result = new ItemRecord[collectCosts.size()];
		int n=0;
		final Enumeration<Long> keys = collectCosts.keys();
		while (keys.hasMoreElements()) {
			result[n++] = ( ItemRecord ) collectCosts.get( keys.nextElement() );
		}
		return result;
	}

	

	/**
	 * Works in two passes: it merges cost entries that share a timestamp into one record with the
	 * summed version, then subtracts matching buff counts and drops keys that reach zero. Example:
	 * costs {5, 3} and {5, 2} give 5→5; a buff with mask 5 and count 4 leaves 5→1, and a second
	 * buff with count 1 removes the key.
	 */
	private Hashtable collectCosts(final ItemRecord[] cost, final boolean checkWealth) {

		// Build map keyed by item id holding accumulated count needed
		final Hashtable required = new Hashtable();
		for (int index = cost.length - 1; index >= 0; --index) {
			final ItemRecord listener = cost[index];
			final Long itemKey = listener.timestamp;
			ItemRecord existing = (ItemRecord) required.get(itemKey);
			if (existing == null) {
				// Later quantities for the same key are added into this stored record returned by
				// copy().
				required.put(itemKey, listener.copy());
			} else {
				existing.version = existing.version + listener.version;
			}
		}

		// Walk the buffs; subtract their counts from the requirement
		Enumeration equipped = buffs.elements();
		while (equipped.hasMoreElements()) {

			final MobType mob = (MobType) equipped.nextElement();
			// With checkWealth, buffs below maxDurability do not count toward the requirement.
			if (checkWealth) {
				if (mob.durability < mob.maxDurability) {
					continue;
				}
			}

			// Buffs whose mask matches no cost key are ignored.
			final Long itemKey = mob.mask;
			final ItemRecord listener = (ItemRecord) required.get(itemKey);
			if (listener == null) {
			
			} else {

				final int remaining = listener.version - mob.count;
				if (remaining <= 0) {
					required.remove(itemKey);
				}
				else {
					listener.version = remaining;
				}

				
			}
		}

		return required;
	}

	/**
	 * Scans only the keys still short after collectCosts. A short non-repeatable slot returns null
	 * at once, the first short repeatable slot becomes the pick, and a second repeatable match
	 * returns that pick. Returns null when nothing is short.
	 */
	public final SequenceTask pickBest(final SequenceTask[] slots, final boolean checkWealth) {
		final Hashtable collectCosts = this.collectCosts(slots, true);
		SequenceTask pick = null;
		final Enumeration<Long> keys = collectCosts.keys();
		while (keys.hasMoreElements()) {
			final long longValue = (long)keys.nextElement();
			
			for(int i=0; i< slots.length; i++) {
				if (slots[i].timestamp==longValue) {
					if (slots[i].repeatable) {
						if (pick!=null) {
							return pick;
						} else {
						pick=slots[i];
						}
					} else {
						return null;
					}
				}
			}
			
		}
		return pick;
	}

	

	/**
	 * True when the counts of matching buffs together reach qty, so a qty of 0 or less is always
	 * true.
	 */
	public final boolean hasEnough(final long itemKey, final int qty, boolean exact) {
		int remaining = qty;
		final Enumeration elements = buffs.elements();
		while (elements.hasMoreElements()) {
			final MobType next = (MobType) elements.nextElement();
			if (next.mask == itemKey) {
				remaining -= next.count;
			}
		}
		return remaining<=0? true : false;
	}




	/**
	 * Adds this hero's bonus and stock to the global GameController.speedLimit.
	 */
	public final int computeLimit() {
		return GameController.speedLimit + this.bonus + this.stock;
	}

	

	/**
	 * Number of buffs whose canSwim flag is false.
	 */
	public final int countIdle() {
		int count = buffs.size() - this.countFlagged();
		return count;
	}

	private int countFlagged() {
		int n = 0;
		for (int i = buffs.size() - 1; i >= 0; --i) {
			MobType next;
			if ((next = (MobType) buffs.elementAt(i)).canSwim) {
				++n;
			}
		}
		return n;
	}


	private int tickAccum, tickRemainder;

	/**
	 * Rebuilds tally from zero, so stats from earlier calls never accumulate. Example: level 2,
	 * bonus 3 and four links give min(5, 3) = 3, so tally[price] gains links[3].
	 */
	public final void recomputeStats() {
		for (int n = 0; n < 20; ++n) {
			tally[n] = 0;
		}

		// Recreates slotTotals if its length differs from slotLevels; the loop then rewrites each
		// entry below Location.count.
		if (slotTotals.length != slotLevels.length) {
			slotTotals = new int[slotLevels.length];
		}

		// clamp each location's level and add the stat it yields into the tally
		int[] perSlot = new int[20];
		int n = 0;
		while (n < Location.count) {
			slotTotals[n] = slotLevels[n] + slotBonuses[n];
			slotTotals[n] = Math.min(slotTotals[n], Location.all[n].links.length - 1);

			final Location slot = Location.all[n];

			int levelIndex = slotTotals[n];

			// perSlot is zeroed after each location, so it carries only this one stat into tally.
			perSlot[slot.price] = slot.links[levelIndex];

			for (int m = 0; m < 20; ++m) {
				tally[m] += perSlot[m];
				perSlot[m] = 0;
			}
			++n;
		}

	}


	public final void tick() {

		switch (this.action) {
			// Actions 0–2 set moveMode 0 and actions 4–6 set 1; any other action leaves moveMode
			// as it was.
			case 0, 1, 2 -> {
				this.moveMode = 0;
			}
			case 4, 5, 6 -> {
				this.moveMode = 1;
			}
		}

		// Regeneration time builds up only while StateManager reports state 4, but the effect,
		// shield and idle timers below advance on every call.
		if (StateManager.instance.getState() == 4) {
			tickAccum += GameUtils.frameDelta;
		}

		int capped, n = 0;
		capped = this.energy;
		// Each full 100 ms adds maxEnergy * regenRate / 60 thousandths of energy. Example:
		// maxEnergy 600 and regenRate 10 add 100 per 100 ms, so after one second tickRemainder
		// reaches 1000 and energy gains 1.
		while (tickAccum >= 100) {
			tickRemainder += (long) this.maxEnergy * this.regenRate / 60L;
			tickAccum -= 100;
		}
		// Whole thousands move into energy, and the rest stays in tickRemainder for later ticks.
		if ((n = tickRemainder / 1000) > 0) {
			this.energy += n;
			tickRemainder %= 1000;
		}

		// Energy above maxEnergy is set to maxEnergy.
		if (this.energy > (n = this.maxEnergy)) {
			this.energy = this.energy < n ? capped : n;
		}


		n = 0;
		 		
		// frozen only changes when gold drops to zero or rises above it, so targets are shown or
		// hidden, and stats recomputed, once per change and not every tick.
		if (gold <= 0) {
			gold=0;
			if (!this.frozen) {
				this.frozen = true;

				n = 1;
				gold=0;
				
				for (int i=0; i< targets.size(); i++) {
					if  (  ((ObjectInfo) targets.elementAt(i)).speed!=0  ) {
						( ((ObjectInfo) targets.elementAt(i)) ).visible=false;
					}				
				}
			}
		} else {

			if( this.frozen ) {
				this.frozen = false;
				
				n=1;
				for (int i=0; i< targets.size(); i++) {
					( ((ObjectInfo) targets.elementAt(i)) ).visible=true;
			
				
				}
			}


		}

		if (n != 0) {
			this.recomputeStats();
		}
		// A negative effectKind means no effect is active; when the timer runs out, the effect is
		// cleared.
		if( this.effectKind >= 0 ) {
			this.effectTimer -= GameUtils.frameDelta;
			if( this.effectTimer <= 0 ) {
				this.effectTimer = 0;
				this.effectKind = -1;
			}

		}

		if (this.shielded) {

			this.shieldTime -= GameUtils.frameDelta;
			if (this.shieldTime <= 0) {
				this.shieldTime = 0;
				this.shielded = false;
			}
		}

		// idleTime measures how long the hero has stayed in the same moving or idle state.
		byte state = isMoving() ? Motion.MOVING : Motion.IDLE;
		if (this.lastState != state) {
			this.idleTime = 0;
			this.lastState = state;
		} else {
			this.idleTime += GameUtils.frameDelta;
		}




		// step the goal point toward the current position until it is within range
		if (this.targetX >= 0 && this.targetY >= 0) {
			int dx = this.x - this.goalX;
			int dy = this.y - this.goalY;
			// screenHeightRef acts as a squared radius. When dy < 0, goalX settles where dx equals
			// bounceFactor and goalY decreases; otherwise goalX closes dx to 0 and goalY increases
			// while dy > 0. facing becomes 1 when goalX decreases and 0 when it increases.
			// Example: with bounceFactor 3 and dx 0, goalX drops until dx reaches 3 or the loop
			// ends.
			while (dx * dx + dy * dy > GameController.screenHeightRef) {
				if (dy < 0) {
					if (dx < GameController.bounceFactor) {
							this.goalX--;
							this.facing = 1;
					}

					if (dx > GameController.bounceFactor) {
						this.goalX++;
						this.facing = 0;
					}

						this.goalY--;
				} else {
					if (dx < 0) {
							this.goalX--;
							this.facing = 1;
					}

					if (dx > 0) {
						this.goalX++;
						this.facing = 0;
					}

					if (dy > 0) {
						this.goalY++;
					}

				}
				dx = this.x - this.goalX;
				dy = this.y - this.goalY;
			}
		}

		

	}



	/**
	 * Takes the first target's offsets, or -1 for both when targets is empty. A changed target
	 * moves the goal to the position plus GameController.gravity and friction. Stats are
	 * recomputed and a player refresh is requested on every call.
	 */
	public final void refreshTarget(boolean withTransmit) {

		int oldY=targetY, oldX=targetX;
		targetY = targetX = -1;
		
		if (targets.size()>0) {
			targetY = ((ObjectInfo) targets.firstElement()).offsetY;
			targetX = ((ObjectInfo) targets.firstElement()).offsetX;
		}

		if (targetY!=oldY || targetX!=oldX) {
			goalX = (x + GameController.gravity);
			goalY = (y + GameController.friction);
		}

		this.recomputeStats();



		GameController.refreshPlayersAsync(true);

	}	
	
	
	
	
	
	
	
	
	
	
	
	



	private long stepAccum;
	private boolean stepped;

	/**
	 * Walks for elapsed time in the direction (8 stands), one pixel per 50 / speed of it, blocked
	 * by the map. With stopAtPoint the walk ends on (pointX, pointY).
	 */
	public final void move(long elapsed, int speed, TileMap map, int direction, boolean stopAtPoint, int pointX, int pointY) {
		// Directions 8 and above leave stepped false, so finishMove treats the frame as standing.
		if (direction >= 8) {
			return;
		}
		// Walking this frame even before a whole step is due: frames shorter than 50 / speed ms
		// keep their time for the next one.
		stepped = true;
		// Example: elapsed 40 and speed 3 add 120, which gives two steps and carries 20 to the
		// next frame.
		stepAccum += elapsed * speed;
		// The point check runs before each step, so a walk that reaches (pointX, pointY) stops
		// there and keeps its leftover time.
		while (stepAccum >= 50 && !(stopAtPoint && x == pointX && y == pointY)) {
			stepAccum -= 50;
			step(direction, map);
		}
	}

	/**
	 * Ends a frame's moves: a hero that was not walked this frame, by a direction or along a route
	 * (Route keeps elapsed above 0 until it ends), stands (action 8).
	 */
	public final void finishMove() {
		// Standing discards any partial step. stepped is cleared so that the next frame's move
		// calls must set it again.
		if (!stepped && elapsed == 0) {
			action = 8;
			stepAccum = 0;
		}
		stepped = false;
	}

	/**
	 * Sets the stable flag on every buff.
	 */
	public final void markAllDirty() {
		for (int i = 0; i < buffs.size(); i++) {
			final MobType ek = (MobType) buffs.elementAt( i );
			ek.stable = true;
		}
	}

	
	
	
	
	
	



	/**
	 * Reads fields in a fixed order that must match the stream's writer. Some blocks appear only
	 * when a preceding flag or byte calls for them, and ek.read consumes MobType's own section in
	 * the middle.
	 */
	public static MobType readBuff( final DataInputStream dis ) throws IOException {
		final MobType ek = new MobType();
		ek.uid = dis.readInt();
		ek.mask = dis.readInt();
		ek.count = dis.readShort();
		ek.category = dis.readByte();
		ek.durability = dis.readInt();
		ek.linkedIndex = dis.readInt();
		ek.wearable = dis.readBoolean();
		// Number of (byte key, int value) attribute pairs. It is read as a signed byte, so values
		// above 127 come out negative and add no pairs.
		byte count = dis.readByte();

		// Cleared first so that only this stream's pairs remain.
		ek.attrs.clear();

		for( int j = 0; j < count; j++ ) {
			final Byte paramKey = new Byte( dis.readByte() );
			final Integer paramVal = new Integer(dis.readInt());
			ek.attrs.put(paramKey, paramVal);
		}

		ek.usableNow = dis.readBoolean();
		ek.openState = dis.readByte();
		// An openState of 2 carries a requirement record, and any positive openState carries a
		// description.
		if( ek.openState == 2 ) {
			ek.openRequirement = ItemRecord.readOptional( dis );
		}
		if( ek.openState > 0 ) {
			ek.openDescription = dis.readUTF();
		}

		ek.craftable = dis.readBoolean();
		if( ek.craftable ) {
			ek.craftDescription = dis.readUTF();

			ek.craftCrystals = dis.readInt();

			ek.craftCoins = dis.readLong();
			ek.craftReady = dis.readBoolean();
		}

		ek.lookGroup = dis.readInt();
		ek.slotName = dis.readUTF();
		ek.suffix = dis.readUTF();
		ek.slotDescription = dis.readUTF();
		ek.read( dis );
		ek.equipped = dis.readByte();
		ek.speed = dis.readInt();

		ek.xp = dis.readInt();
		ek.gold = dis.readInt();
		ek.marketable = dis.readBoolean();
		ek.marketLocked = dis.readBoolean();
		ek.unsellable = dis.readBoolean();
		ek.canSwim = dis.readBoolean();
		ek.repairPrice = dis.readInt();
		ek.maxDurability = dis.readInt();

		ek.usable = dis.readBoolean();
		ek.sharpenForCoins = dis.readBoolean();
		ek.sharpenLevel = dis.readByte();
		ek.maxSharpenLevel = dis.readByte();

		ek.stable = dis.readBoolean();
		ek.lookType = dis.readByte();

		ek.pet = dis.readBoolean();
		// The description and eight paid flags follow only for pets.
		if( ek.pet ) {
			ek.summonDescription = dis.readUTF();
			ek.runPaid = dis.readBoolean();
			ek.pullPaid = dis.readBoolean();
			ek.knockbackPaid = dis.readBoolean();
			ek.allyBoostPaid = dis.readBoolean();
			ek.freezePaid = dis.readBoolean();
			ek.burnPaid = dis.readBoolean();
			ek.rangePaid = dis.readBoolean();
			ek.healthPaid = dis.readBoolean();

		}

		ek.primaryStat = dis.readInt();
		ek.primaryStatShown = dis.readInt();
		ek.secondaryStat = dis.readInt();
		ek.secondaryStatShown = dis.readInt();
		ek.tertiaryStat = dis.readInt();
		ek.tertiaryStatShown = dis.readInt();
		ek.quaternaryStat = dis.readInt();
		ek.quaternaryStatShown = dis.readInt();
		return ek;
	}

}
