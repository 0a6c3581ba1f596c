package app2;

/**
 * Mutable value holder, and the constructor does not range-check its arguments.
 */
public final class Projectile {
	public byte kind;
	public int damage;
	public int x;

	public int y;

	public int speed;

	public int life;

	public int elapsed;

	public Projectile(int x, int y, int speed, int life, byte kind, int damage, int elapsedTime) {
		this.x = x;
		this.y = y;
		this.speed = speed;
		this.life = life;
		this.kind = kind;
		this.damage = damage;
		// A new projectile starts with the given elapsed time.
		this.elapsed = elapsedTime;
	}
}
