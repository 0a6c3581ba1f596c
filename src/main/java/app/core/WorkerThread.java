package app.core;

public abstract class WorkerThread extends javax.a.b.a_2 implements Runnable {

	private final Object lock = new Object();
	public boolean running = false;
	private Thread thread;

	public WorkerThread() {
	}

	public final void startWorker(javax.a.b.j manager) {
		// running is checked and set under one lock, so concurrent calls start at most one thread.
		synchronized (lock) {		
			if (running)
			return;
		running = true;
		manager.a(this);
		thread = null;
		thread = com.a.a.a_2.b(new Thread(this));
		thread.start();
		}
	}

	public final void stopWorker() {
		// Only clears the flag and drops the reference; the thread is neither interrupted nor
		// joined.
		synchronized (lock) {
			running = false;
			thread = null;
		}
	}
}
