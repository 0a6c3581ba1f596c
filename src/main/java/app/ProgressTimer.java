/*
 * Drives frames on a separate thread while the game loads: as long as it runs it calls renderFrame
 * and updateFrame on GameController.gameScreen about every 50 ms and, in timed mode, sets the
 * loading progress from elapsed time. start waits under LOCK for the previous thread to finish
 * before creating a fresh instance, so only one timer thread runs at a time.
 */
package app;

import com.platform.core.Scheduler;

public final class ProgressTimer implements Runnable {
    /**
     * This first instance never starts a thread, so its threadActive is false and the first start
     * does not wait.
     */
    private static ProgressTimer instance = new ProgressTimer();
    private static Thread thread;
    private boolean timed = false;
    private int durationMs;
    private volatile boolean running = false;
    private volatile boolean threadActive = false;
    private long startTime;

    private static final Object LOCK = new Object();

    public static void start( boolean timed, int durationMs ) {
        synchronized ( LOCK ) {
            if ( ProgressTimer.instance != null ) {
                ProgressTimer.instance.waitForExit();
            }
            ProgressTimer.instance = null;
            ProgressTimer.instance = new ProgressTimer();
            ProgressTimer.thread = Scheduler.register( new Thread( ProgressTimer.instance ) );
            // All fields are set before thread.start(), so the new thread sees them.
            ProgressTimer.instance.timed = timed;
            if ( timed ) {
                ProgressTimer.instance.durationMs = durationMs;
            }
            ProgressTimer.instance.startTime = System.currentTimeMillis();
            ProgressTimer.instance.running = true;
            ProgressTimer.instance.threadActive = true;
            ProgressTimer.thread.start();
        }
    }

    /**
     * Asks the thread to stop and returns at once; stop() also waits for it to finish.
     */
    public static void requestStop() {
        synchronized ( LOCK ) {
            if ( ProgressTimer.instance == null ) {
                return;
            }
            ProgressTimer.instance.running = false;
        }
    }

    public static void stop() {
        synchronized ( LOCK ) {
            if ( ProgressTimer.instance == null ) {
                return;
            }
            ProgressTimer.instance.running = false;
            ProgressTimer.instance.waitForExit();
        }
    }

    /**
     * Spins with yield until run's finally block clears threadActive.
     */
    private void waitForExit() {
        this.running = false;
        while ( this.threadActive ) {
            Thread.yield();
        }
    }

    @Override
    public final void run() {
        try {
            Scheduler.initialize();
            while ( this.running ) {
                if ( this.timed ) {
                    // Percent of durationMs elapsed, capped at 100: 1500 ms into a 3000 ms run
                    // gives 50.
                    int pct = ( int ) ( ( System.currentTimeMillis() - this.startTime ) * 100L / this.durationMs );
                    if ( pct > 100 ) {
                        pct = 100;
                    }
                    GameController.loadingScreen.setProgress( pct );
                }
                GameController.gameScreen.renderFrame();
                GameController.gameScreen.updateFrame();
                try {
                    Thread.sleep( 50L );
                } catch ( Exception exc ) {
                    exc.printStackTrace();
                }
                Thread.yield();
            }
        } finally {
            // Cleared in finally so waitForExit returns even when a frame call throws.
            this.threadActive = false;
        }
    }
}
