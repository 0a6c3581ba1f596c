/*
 * Pairs a text with a time, taken from System.currentTimeMillis when none is given.
 */
package app;

public final class TimedString {
	public String text = "";
	public long time = 0;

	public TimedString(String msg) {
		this.text = msg;
		this.time = System.currentTimeMillis();
	}
	
	public TimedString(String msg, long time2) {
		this.text = msg;
		this.time = time2;
	}

}
