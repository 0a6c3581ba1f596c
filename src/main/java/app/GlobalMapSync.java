/*
 * Runs a background worker that keeps the global map in step with the server. On each pass it
 * builds a request from quest changes, queued short values, pending chat message ids, elapsed time
 * and the player's recorded hotspots, sends it, and applies the reply. start2 and stop control a
 * single static instance and its thread under a static lock. The worker starts paused and sends
 * nothing until resume is called. pause waits, while it keeps processing events, until the current
 * pass finishes. Other threads may call queuePacket at any time, since the queue is locked on
 * itself.
 */
package app;

import com.platform.core.Scheduler;
import app.core.Pair;
import app.game.Player;
import game.chat.ChatManager;
import app.model.CounterUpdate;
import app.model.ProgressSnapshot;
import app.model.QuestManager;
import game.sprite.SpriteTable;

import java.util.Vector;

public final class GlobalMapSync implements Runnable {
   /**
    * Ends the worker loop once it is false. Cleared by stop and by any failed or unanswered sync.
    */
   private volatile boolean running = false;
   /**
    * True while an unpaused pass is running; pause spins until the loop clears it.
    */
   private volatile boolean working = false;
   private volatile boolean paused = true;
   private final Object pauseLock = new Object();
   /**
    * Incremented on each pass and reset to zero by pause.
    */
   private long loopCount = 0L;
   /**
    * Time base for the elapsed field sent with each sync.
    */
   private long lastSendTime = -1L;
   /**
    * Guards instance and thread in start2, stop and the end of run.
    */
   private static Object lock = new Object();
   private static Thread thread;
   public static GlobalMapSync instance = null;
   /**
    * Holds Short values, and every access synchronizes on the Vector itself.
    */
   private final Vector pendingPackets = new Vector();

   public GlobalMapSync() {
      this.lastSendTime = System.currentTimeMillis();
   }

   /**
    * Resets the base, so the next elapsed value is counted from now.
    */
   public final void updateSendTime() {
      this.lastSendTime = System.currentTimeMillis();
   }

   /**
    * Does nothing while an instance exists. Otherwise it creates one that is running but paused,
    * then registers its thread with the Scheduler before starting it.
    */
   public static void start2() {
      synchronized(lock) {
         if (instance != null) {
            return;
         }

         thread = null;
         instance = null;
         instance = new GlobalMapSync();
         instance.running = true;
         instance.paused = true;
         thread = Scheduler.register(new Thread(instance));
         thread.start();
      }
   }

   /**
    * Only clears the flag; instance stays set until run exits, so start2 called in between returns
    * without starting a new worker.
    */
   public static void stop() {
      synchronized(lock) {
         if (instance != null) {
            instance.running = false;
         }

      }
   }

   /**
    * Boxed to Short, which syncWithServer casts back.
    */
   public final void queuePacket(short value) {
      synchronized(this.pendingPackets) {
         this.pendingPackets.addElement(value);
      }
   }

    /**
     * The step value records how far a sync got, so that any error report names the stage. Any
     * exception or failed send stops the worker.
     */
    private void syncWithServer() {
        if (!MessageOverlay.instance.isActiveTurn()) {
            return;
        }

        ChatManager.INSTANCE.purgeExpired();
        int step = 0;

        try {
            try {
                step = 1;
                if (!SpriteTable.instance.isReady()) {
                    // Early returns here and above skip updateTimers at the end.
                    return;
                }

                step = 2;
                // first is a Short and second is a Vector of Hotspot, both written at the end of
                // the request.
                Pair syncState = GameController.playerManager.takeRecording();
                PacketWriter packet = new PacketWriter();

                step = 3;
                packet.writeInt(1400000);

                // bit 1: quest changes, bit 2: queued packets, bit 4: pending message ids
                byte mask = 0;
                if (QuestManager.INSTANCE.hasPendingChange()) {
                    mask = (byte) (mask | 1);
                }

                synchronized (this.pendingPackets) {
                    if (this.pendingPackets.size() > 0) {
                        mask = (byte) (mask | 2);
                    }
                }

                int[] pendingMessageIds = ChatManager.INSTANCE.takePendingIds();
                if (pendingMessageIds != null) {
                    mask = (byte) (mask | 4);
                }

                packet.output.writeByte(mask);
                if ((mask & 1) > 0) {
                    QuestManager.INSTANCE.writeQuests(packet.output);
                }

                if ((mask & 2) > 0) {
                    synchronized (this.pendingPackets) {
                        // The count is read again under the lock, so values queued after the mask
                        // check are still sent, and clearing them under the same lock means none
                        // is lost or sent twice.
                        packet.output.writeShort(this.pendingPackets.size());
                        for (int index = 0; index < this.pendingPackets.size(); ++index) {
                            packet.output.writeShort((Short) this.pendingPackets.elementAt(index));
                        }

                        this.pendingPackets.removeAllElements();
                    }
                }

                if ((mask & 4) > 0) {
                    packet.output.writeShort(pendingMessageIds.length);
                    for (int index = 0; index < pendingMessageIds.length; ++index) {
                        packet.output.writeInt(pendingMessageIds[index]);
                    }
                }

                // the elapsed time is only sent once at least 1.5 seconds have passed
                long now = System.currentTimeMillis();
                // For example, with a base of 1000 and now at 3200, 2200 is sent and the base
                // becomes 3200. At now 2000 only false is sent and the base stays, so time builds
                // up until the next send.
                long elapsed = now - this.lastSendTime;
                if (elapsed >= 1500L) {
                    this.lastSendTime = now;
                    packet.output.writeBoolean(true);
                    packet.output.writeLong(elapsed);
                } else {
                    packet.output.writeBoolean(false);
                }

                step = 5;
                packet.output.writeShort((Short) syncState.first);
                packet.output.writeShort(((Vector) syncState.second).size());

                for (int hotspotIndex = 0; hotspotIndex < ((Vector) syncState.second).size(); ++hotspotIndex) {
                    Hotspot hotspot = (Hotspot) ((Vector) syncState.second).elementAt(hotspotIndex);
                    // Each hotspot is sent as x and y shorts plus a kind byte.
                    packet.output.writeShort(hotspot.x);
                    packet.output.writeShort(hotspot.y);
                    packet.output.writeByte(hotspot.kind);
                }

                step = 6;
                if (GameController.receive(packet)) {
                    step = 7;
                    int response = packet.input.readInt();
                    step = 8;
                    switch (response) {
                        case 1101119:
                            // Setting paused stops further syncs until resume is called.
                            this.paused = true;
                            GameController.showError("Осуществлен вход персонажем с другого устройства");
                            break;
                        case 1400001:
                            // The position fields are present only when the boolean is false.
                            if (!packet.input.readBoolean()) {
                                Player.defaultInstance.x = (short) packet.input.readInt();
                                Player.defaultInstance.y = (short) packet.input.readInt();
                            }

                            GameController.loggedIn = false;
                            EventQueue.instance.readEventsOrNull(packet.input, false, true);

                            step = 12;
                            SpriteTable.instance.load(packet.input);

                            step = 999;
                            // Bit 1 means progress snapshots follow and bit 2 means counter
                            // updates follow, each list preceded by a byte count.
                            byte resources = packet.input.readByte();
                            if ((resources & 1) > 0) {
                                byte count = packet.input.readByte();

                                for (int index = 0; index < count; ++index) {
                                    QuestManager.INSTANCE.queueProgress(new ProgressSnapshot(packet.input));
                                }
                            }

                            if ((resources & 2) > 0) {
                                byte count = packet.input.readByte();

                                for (int index = 0; index < count; ++index) {
                                    QuestManager.INSTANCE.queuePosition(new CounterUpdate(packet.input));
                                }
                            }

                            GameController.unreadCount = packet.input.readByte();
                            break;
                        case 1400002:
                            step = 9;
                            break;
                        case 1400112:
                            step = 93;
                            MessageOverlay.instance.showMessageFor("Клиент игры\nускорен", 4000);
                            this.paused = true;
                            GameController.showError("Клиент игры\nускорен");
                            break;
                        case 1400113:
                            step = 92;
                            Player.defaultInstance.x = (short) packet.input.readInt();
                            Player.defaultInstance.y = (short) packet.input.readInt();
                            break;
                        default:
                            // 1200000 is accepted without action; other codes are reported while
                            // the worker keeps running.
                            if (response != 1200000) {
                                GameController.reportError("in GlobalMapTh income incorrect packet " + response, true, false, null);
                            }
                            break;
                    }
                } else {
                    // No reply ends the worker loop.
                    this.running = false;
                    GameController.reportError("ERROR in GlobalMapTh can't send req " + 6, true, true, null);
                }
            } catch (Exception e) {
                this.running = false;
                GameController.reportError("ERROR in GlobalMapTh " + step + " " + e.toString(), true, true, e);
            }

            // Runs after every sync that got past the early checks, even when the inner handler
            // caught an exception.
            GameController.updateTimers();
        } catch (Exception e) {
            this.running = false;
            GameController.reportError("ERROR in GlobalMapTh BIG " + e.toString(), true, true, e);
        }
    }

   /**
    * Has an effect only when not already paused. Holding pauseLock keeps resume blocked until the
    * wait ends. working is cleared only on the loop's next pass, so the wait also covers the
    * keep-alive and the 10 ms sleep.
    */
   public final void pause(int value) {
      synchronized(this.pauseLock) {
         if (!this.paused) {
            this.paused = true;
            long startTime = System.currentTimeMillis();
            System.currentTimeMillis();
            this.loopCount = 0L;

            // keep processing events until the worker loop has finished its current sync
            do {
               EventQueue.instance.processEvents();
               Thread.yield();
               if (System.currentTimeMillis() - startTime >= 60000L) {
                  startTime = System.currentTimeMillis();
               }
            } while(this.working);

         }
      }
   }

   public final void resume() {
      synchronized(this.pauseLock) {
         if (this.paused) {
            this.paused = false;
         }
      }
   }

   @Override
   public final void run() {
      Scheduler.initialize();

      while(this.running) {
         try {
            ++this.loopCount;
            // Syncing is also skipped while GameScreen2 is running, even when unpaused.
            if (!this.paused && !GameScreen2.running) {
               this.working = true;
               this.syncWithServer();
            } else {
               this.working = false;
            }

            // keep-alive request after 8 seconds without activity
            try {
               // Sent whether or not the worker is paused, whenever 8 seconds pass since the last
               // frame and the controller is not busy.
               if (System.currentTimeMillis() - GameController.lastFrameTime >= 8000L && !GameController.busy) {
                  PacketWriter keepAlive = new PacketWriter();
                  keepAlive.writeInt(6700000);
                  GameController.receive(keepAlive);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            try {
               Thread.sleep(10L);
            } catch (Exception e) {
               e.printStackTrace();
            }

            Thread.yield();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      this.working = false;
      synchronized(lock) {
         // Clears the static fields only if they still point to this worker.
         if (instance == this) {
            instance = null;
            thread = null;
         }
      }

   }
}
