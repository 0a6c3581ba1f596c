package server;

/** Test code only: the last message a hero sent the admins (1459000) on the stand-in: {hero, text}. */
public final class TestReports {
	public static String[] last(GameServer server) {
		synchronized (server) {
			return server.chat.reports.isEmpty() ? null : (String[]) server.chat.reports.lastElement();
		}
	}
}
