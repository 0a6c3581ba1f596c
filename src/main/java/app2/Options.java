/*
 * A plain set of combat stat values and flags with no stream form; copy returns an independent
 * duplicate.
 */
package app2;

public final class Options {
	/**
	 * Each instance allocates its own two-element arrays, so copy fills them element by element
	 * and the duplicate shares no array with the source.
	 */
	public int[] rangeMin = new int[2];
	public int[] rangeMax = new int[2];
	public int hp = 0;
	public int mp = 0;
	public int attack = 0;
	public int defense = 0;
	public int speed = 0;
	public int burn = 0;
	public int stun = 0;
	public int blockChance = 0;
	public int critDamage = 0;
	public int lifesteal = 0;
	public int thorns = 0;
	public int regen = 0;
	public boolean silenced = false;
	public boolean invulnerable = false;
	public boolean ignoreArmour = false;
	/**
	 * This is the only field that starts true, and copy carries it over like the rest.
	 */
	public boolean enabled = true;

	public final Options copy() {
		Options options = new Options();
		options.rangeMin[0] = this.rangeMin[0];
		options.rangeMin[1] = this.rangeMin[1];
		options.rangeMax[0] = this.rangeMax[0];
		options.rangeMax[1] = this.rangeMax[1];
		options.hp = this.hp;
		options.mp = this.mp;
		options.attack = this.attack;
		options.defense = this.defense;
		options.speed = this.speed;
		options.burn = this.burn;
		options.stun = this.stun;
		options.blockChance = this.blockChance;
		options.critDamage = this.critDamage;
		options.lifesteal = this.lifesteal;
		options.thorns = this.thorns;
		options.regen = this.regen;
		options.silenced = this.silenced;
		options.invulnerable = this.invulnerable;
		options.ignoreArmour = this.ignoreArmour;
		options.enabled = this.enabled;
		return options;
	}
}
