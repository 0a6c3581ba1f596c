/*
 * Canvas that runs itself on a thread registered with the platform scheduler. startWorker makes it
 * the current display and starts a thread, and it does nothing while running is true. stopWorker
 * clears running, and both methods share one lock.
 */
package app.core;

public abstract class WorkerThread extends javax.graphics.render.Canvas implements Runnable {

	private final Object lock = new Object();
	public volatile boolean running = false;
	private Thread thread;

	public WorkerThread() {
	}

	public final void startWorker(javax.graphics.render.DisplayManager manager) {
		synchronized (lock) {		
			if (running)
			return;
		running = true;
		manager.setCurrent(this);
		thread = null;
		thread = com.platform.core.Scheduler.register(new Thread(this));
		thread.start();
		}
	}

	public final void stopWorker() {
		synchronized (lock) {
			running = false;
			thread = null;
		}
	}
}
