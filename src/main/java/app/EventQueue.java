/*
 * Reads versioned batches of IndirectEvents from a DataInputStream and applies them strictly in
 * sequence. Registered EventParsers turn each event code into an event. Each batch goes into a
 * shared pending Vector tagged with its phase and version. applyPendingEvents takes the
 * lowest-versioned batch and runs it only if it is version 1 or the next version of the current
 * phase. A reader can apply batches itself or leave that to another thread calling processEvents,
 * and the Pair it gets back lets isApplicable tell when that batch has been applied.
 */
package app;

import app.core.Pair;
import java.io.DataInputStream;
import java.util.Vector;

public final class EventQueue {
	/**
	 * Phase and version of the last applied batch; both are 0 until one is applied or after reset.
	 */
	private byte phase = 0;
	private int version = 0;
	/**
	 * Holds Pairs whose first is Integer[]{phase, version} and whose second is the IndirectEvent[]
	 * or null for a batch without events; every access synchronizes on this Vector.
	 */
	private final Vector pending = new Vector();
	/**
	 * Later entries are asked first, so a parser added last can take over a code that an earlier
	 * one also accepts.
	 */
	private EventParser[] parsers = new EventParser[0];
	private final Object lock = new Object();
	/**
	 * Java monitors are reentrant, so lock alone would let the same thread re-enter
	 * applyPendingEvents from inside an event; this flag turns that into an exception.
	 */
	private boolean processing = false;

	/**
	 * Removes every parser but leaves pending batches and the phase and version untouched.
	 */
	public final synchronized void clearEvents() {
		this.parsers = new EventParser[0];
	}

	public final synchronized void addEventParser(EventParser parser) {
		EventParser[] tmp = this.parsers;
		this.parsers = new EventParser[tmp.length + 1];
		System.arraycopy(tmp, 0, this.parsers, 0, tmp.length);
		this.parsers[this.parsers.length - 1] = parser;
	}

	public final byte getPhase() {
		return this.phase;
	}

	public final int getVersion() {
		return this.version;
	}

	/**
	 * Pending batches are kept; afterwards only a version 1 batch can be applied, since phase 0
	 * and version 0 admit nothing else.
	 */
	public final void reset() {
		this.phase = 0;
		this.version = 0;
	}

	/**
	 * Returns the batch Pair while it is still pending, for later polling with isApplicable, or
	 * null once it has been applied. Any read or apply error is reported through Game.reportError
	 * and also yields null.
	 */
	public final Pair readEventsOrNull(DataInputStream dstream, boolean allowProcess, boolean waitVersion) {
		try {
			return this.parseEvents(dstream, allowProcess, waitVersion);
		} catch (Exception e) {
			Game.reportError("Can't load indirect events", true, true, e);
			return null;
		}
	}

	/**
	 * Applies batches on this thread and blocks until this batch is applied or 30 seconds pass.
	 */
	public final void readEvents(DataInputStream dstream) {
		this.readEventsOrNull(dstream, true, true);
	}

	/**
	 * A null Pair counts as applicable, so a null from readEventsOrNull needs no polling;
	 * otherwise it is true once the batch has left pending.
	 */
	public final boolean isApplicable(Pair changes) {
		if (changes == null) {
			return true;
		} else {
			synchronized (this.pending) {
				return !this.pending.contains(changes);
			}
		}
	}

	/**
	 * Wire format: phase byte, version int, an update flag, and when set an int count followed by
	 * that many records of a code byte and the event's own data.
	 */
	private Pair parseEvents(DataInputStream dstream, boolean allowProcess, boolean waitVersion) throws Exception {
		Pair changes = null;

		byte toPhase = dstream.readByte();
		int toVersion = dstream.readInt();
		boolean update = dstream.readBoolean();
		if (update) {
			int length;
			// A large count only prints a warning; only a negative count is rejected.
			if ((length = dstream.readInt()) > 120) {
				System.out.println("WARNING load many indirect events " + length);
			}
			if (length < 0) {
				throw new Exception("Can't load indirect events, wrong count " + length);
			}
			Vector loaded = new Vector();
			for (int i = 0; i < length; ++i) {
				byte code = dstream.readByte();
				boolean parsed = false;
				// The first parser returning non-null wins and that event's load reads the rest of
				// its record; a code no parser accepts throws before anything is queued.
				for (int j = this.parsers.length - 1; j >= 0; --j) {
					EventParser parser = this.parsers[j];
					IndirectEvent event;
					if ((event = parser.create(code, dstream)) != null) {
						parsed = true;
						event.load(dstream);
						loaded.addElement(event);
						break;
					}
				}
				if (!parsed) {
					throw new Exception("Can't pars indirect event " + code);
				}
			}
			IndirectEvent[] events = new IndirectEvent[loaded.size()];
			loaded.copyInto(events);

			synchronized (this.pending) {
				// The phase byte is sign-extended to int, so it is compared back as a byte when
				// applied.
				changes = new Pair(new Integer[] { (int) toPhase, toVersion }, events);
				this.pending.addElement(changes);
			}
		} else {
			synchronized (this.pending) {
				changes = new Pair(new Integer[] { (int) toPhase, toVersion }, null);
				this.pending.addElement(changes);
			}
		}

		// A version 1 batch arriving after later versions were applied only warns;
		// applyPendingEvents still accepts it as a full update.
		if (toVersion == 1 && this.version > 0) {
			System.out.println("WARNING income full indirect data " + this.version + " -> " + toVersion);
		}

		// Wait until the batch has been applied, giving up after 30 seconds
		long start = System.currentTimeMillis();
		boolean waiting = true;
		// With allowProcess this thread runs applyPendingEvents itself; otherwise another thread
		// must call processEvents. When both flags are false the loop exits after one check and
		// returns the pending Pair. In every other case it loops until the batch is applied or the
		// timeout throws.
		while (waiting) {
			if (allowProcess) {
				this.applyPendingEvents();
			}
			synchronized (this.pending) {
				waiting = this.pending.contains(changes);
			}
			if (waiting && System.currentTimeMillis() - start >= 30000L) {
				throw new Exception("Can't load indirect events, waiting correct version is too long " + this.version + " -> " + toVersion);
			}
			Thread.yield();
			if (!waitVersion && waiting && !allowProcess) {
				break;
			}
		}
		// Reached with waiting true only through the break, so the caller gets the Pair to poll;
		// an applied batch returns null.
		if (waiting) {
			return changes;
		}
		return null;
	}

	/**
	 * Entry point for the thread that applies batches; any failure is reported through
	 * Game.reportError instead of being thrown.
	 */
	public final void processEvents() {
		try {
			this.applyPendingEvents();
		} catch (Exception e) {
			Game.reportError("Error in processStrategPullsWithThrow", true, true, e);
		}
	}

	/**
	 * Applies at most one batch per call, so callers loop until their batch leaves pending. A
	 * batch that is not yet due stays queued and the call returns without changing state.
	 */
	private void applyPendingEvents() throws Exception {
		synchronized (this.lock) {
			if (this.processing) {
				throw new Exception("Error double call of processEventsPullsFromMainThread");
			}
			this.processing = true;
			
			IndirectEvent[] events = null;
			try {
				Pair part = null;
				synchronized (this.pending) {
					if (this.pending.size() <= 0) {
						return;
					}

					// Pick the pending batch with the lowest version
					for (int i = 0; i < this.pending.size(); ++i) {
						Pair check = (Pair) this.pending.elementAt(i);
						Integer[] checkVersion = (Integer[]) check.first;
						// Using <= means a tie in version goes to the later batch; for example
						// with pending versions 7 and 6 the 6 is chosen.
						if (part == null || checkVersion[1].intValue() <= ((Integer[]) part.first)[1].intValue()) {
							part = check;
						}
					}

					if (part == null) {
						System.out.println("WARNING forApplyEvents = null");
						return;
					}
				}

				byte toPhase = (byte) ((Integer[]) part.first)[0].intValue();
				int toVersion = ((Integer[]) part.first)[1].intValue();
				// Version 1 is a full update; otherwise only the next version of the current phase applies
				if (toVersion == 1 || toPhase == this.phase && toVersion == this.version + 1) {
					// A null event array comes from a batch sent without the update flag, and it
					// only advances the phase and version.
					if ((events = (IndirectEvent[]) part.second) != null) {
						// Bubble sort by priority
						int stop = events.length - 1;
						IndirectEvent swap;
						for (int i = 0; i < stop; ++i) {
							for (int j = 0; j < events.length - i - 1; ++j) {
								if (events[j].getPriority() > events[j + 1].getPriority()) {
									swap = events[j];
									events[j] = events[j + 1];
									events[j + 1] = swap;
								}
							}
						}

						for (int i = 0; i < events.length; ++i) {
							// If apply throws, the exception skips the bookkeeping below, so the
							// batch stays pending with the version unchanged and finish is not
							// called.
							events[i].apply();
						}
					}

					synchronized (this.pending) {
						try {
							if (toVersion == 1) {
								// A full update drops batches of other phases
								for (int i = 0; i < this.pending.size(); ++i) {
									Pair check = (Pair) this.pending.elementAt(i);
									byte checkPhase = (byte) ((Integer[]) check.first)[0].intValue();
									if (checkPhase != toPhase) {
										this.pending.removeElementAt(i);
										--i;
									}
								}
								// Only version 1 batches change the phase; other batches must
								// already match it.
								this.phase = toPhase;
							}
							this.version = toVersion;
						} finally {
							// The batch is removed even if the bookkeeping above throws, so it is
							// never applied twice.
							this.pending.removeElement(part);
						}
					}
				}
			} finally {
				this.processing = false;
			}

			// Runs only for an applied batch with events, after the processing flag is cleared but
			// still holding lock.
			if (events != null) {
				for (int i = 0; i < events.length; ++i) {
					events[i].finish();
				}
			}
		}
	}

	/**
	 * Shared queue used by the rest of the program; parsers must be added here before batches
	 * arrive.
	 */
	public static final EventQueue instance = new EventQueue();
}
