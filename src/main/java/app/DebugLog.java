/*
 * Keeps every logged message in memory, each followed by the milliseconds elapsed since the
 * previous log call.
 */
package app;

import java.util.Vector;

public final class DebugLog {
    private static Vector entries = new Vector();
    private static long lastTimeMillis;

    public static void log( String message ) {
        long now = System.currentTimeMillis();
        DebugLog.entries.addElement( message + " " + ( now - DebugLog.lastTimeMillis ) + " ms" );
        DebugLog.lastTimeMillis = System.currentTimeMillis();
    }
}
