package server;

/**
 * Test code only: moves the stand-in's clock, so a test holds a deal's guard interval open
 * however slow the machine is, or lets minutes of health regained pass at once.
 */
public final class TestClock {
	public static void setAhead(long ms) {
		DealService.clockAhead = ms;
	}
}
