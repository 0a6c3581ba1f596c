/*
 * Holds two untyped objects as public, mutable first and second fields.
 */
package app.core;

public final class Pair {

	public Object first;
	public Object second;

	public Pair(Object f, Object s) {
		first = f;
		second = s;
	}
}
