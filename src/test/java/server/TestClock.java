package server;

/**
 * Test code only: moves the stand-in's deal clock, so a test holds a deal's guard interval open
 * however slow the machine is.
 */
public final class TestClock {
	public static void setDealsAhead(long ms) {
		DealService.clockAhead = ms;
	}
}
