/*
 * Runs the battle network loop on its own thread. Each pass may first exchange a queued event
 * request with the server, then calls handleBattle. In a remote battle, handleBattle sends
 * projectile snapshots and handles the server's reply. Otherwise it reads section records from
 * BattleScreen.inputStream and dispatches them as numbered groups. The loop shares state through
 * the static instance and thread fields guarded by lock, through the volatile running flag that
 * stop and awaitStop clear, and through static BattleScreen fields that carry a partly read record
 * or group from one pass to the next.
 */
package app.battle;

import app.anim.MenuController;
import app2.Battle;
import app2.NetworkFacade;
import app2.Projectile;
import app2.Section;
import app2.TileArray;
import com.platform.core.Scheduler;
import app.core.Pair;
import app.EventQueue;
import app.GameController;
import app.PacketWriter;
import game.chat.ChatManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public final class BattleNetThread implements Runnable {

	/**
	 * Set by start and cleared by the loop's own exit, in both cases while holding lock.
	 */
	private static Thread thread = null;

	/**
	 * The current loop, or null once it has exited; awaitStop polls this to learn that the
	 * previous loop is gone.
	 */
	public static BattleNetThread instance = null;

	/**
	 * Loop condition, cleared by other threads (stop, awaitStop) and inside handleBattle; the loop
	 * then ends after the current pass.
	 */
	public volatile boolean running = false;

	private static Object lock = new Object();

    /**
     * Result of the last readEventsOrNull call. A new request is sent only when
     * EventQueue.instance.isApplicable accepts it, and it is cleared just before each send.
     */
    private Pair pendingPacket = null;

    /**
     * Repeatedly clears the running flag of the current instance and sleeps about 10 ms until the
     * loop's exit sets instance to null. Returns at once if no loop exists, and swallows any
     * exception from the sleep.
     */
    public static void awaitStop() {
        while (true) {
            synchronized (lock) {
                if (instance == null) return;
                instance.running = false;
            }
            Thread.yield();
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
    }
    
    public static void start() {
        // Waiting first means a new loop never starts while an old one is still touching the
        // shared BattleScreen state.
        awaitStop();
        synchronized (lock) {
            instance = new BattleNetThread();

            thread = Scheduler.register(new Thread(instance));
            thread.start();
        }
    }

    /**
     * Writes a count, then per projectile six ints plus kind as one byte (x, y, speed, life, kind,
     * damage, elapsed); an empty array writes only the count 0. A write failure is reported, not
     * thrown, so the caller still passes the partly written packet to GameController.receive.
     */
    private static void sendOrders(PacketWriter pkt, Projectile[] arr) {
        try {
            pkt.output.writeInt(arr.length);
            for (int i = 0; i < arr.length; ++i) {
                Projectile p = arr[i];
                pkt.output.writeInt(p.x);
                pkt.output.writeInt(p.y);
                pkt.output.writeInt(p.speed);
                pkt.output.writeInt(p.life);
                pkt.output.writeByte(p.kind);
                pkt.output.writeInt(p.damage);
                pkt.output.writeInt(p.elapsed);
            }
        } catch (Exception e) {
            GameController.reportError("Can't send orders " + e.toString(), true, true, e);
        }
    }

    /**
     * Each pass, outside a remote battle, sends request 4622000 when the pending packet allows it.
     * If the reply starts with 4622001, the events read from it become the next pendingPacket.
     * Then handleBattle runs and timers are updated. Any exception stops the loop after reporting;
     * step is 1 for every failure caught here.
     */
    @Override
    public final void run() {
        Scheduler.initialize();
        this.running = true;

        while (running) {
            int step = 0;
            try {
                step = 1;
                if (!BattleScreen.remoteBattle && EventQueue.instance.isApplicable(this.pendingPacket)) {
                    this.pendingPacket = null;
                    PacketWriter packet;
                    (packet = new PacketWriter()).writeInt(4622000);
                    GameController.receive(packet);
                    int marker;
                    if ((marker = packet.input.readInt()) == 4622001) {
                        this.pendingPacket = EventQueue.instance.readEventsOrNull(packet.input, false, false);
                    }
                    // Releases the request packet's buffers and streams once its reply has been
                    // read.
                    PacketWriter cleanup = packet;
                    if (cleanup.buffer != null) {
                        cleanup.buffer.reset();
                        cleanup.buffer.close();
                        cleanup.buffer = null;
                    }
                    if (cleanup.output != null) {
                        cleanup.output.close();
                        cleanup.output = null;
                    }
                    cleanup.data = null;
                    if (cleanup.bufferInput != null) {
                        cleanup.bufferInput.close();
                    }
                    if (cleanup.input != null) {
                        cleanup.input.close();
                    }
                    cleanup.bufferInput = null;
                    cleanup.input = null;
                }
                this.handleBattle();
                GameController.updateTimers();
                Thread.yield();
            } catch (Exception e) {
                this.running = false;
                GameController.reportError("Error in battleTh " + step + " " + e.toString(), true, true, e);
            }
        }

        // Clears the shared fields only if no newer instance has replaced this one.
        synchronized (lock) {
            if (instance == this) {
                instance = null;
                thread = null;
            }
        }
    }

    /**
     * Asks the current loop to finish after its pass without waiting; awaitStop is the blocking
     * variant.
     */
    public static void stop() {
        synchronized (lock) {
            if (instance != null) {
                instance.running = false;
            }
        }
    }

    /**
     * Performs one pass of battle traffic. It returns early if the loop was stopped or there is no
     * world. The expired-chat purge runs even when there is no world.
     */
    private void handleBattle() {
        if (!running) return;

        ChatManager.INSTANCE.purgeExpired();

        if (NetworkFacade.getWorld() == null) return;

        DataInputStream stream;
        int count;
        TileArray[] sections;
        boolean sent = false;
        int notSent = 0;
        stream = null;
        // In a remote battle, request 1300100 carries the world's projectile snapshots; sent takes
        // packet.closed after the exchange, and stream is the reply read further down. When the
        // pending packet blocks the send, notSent marks the pass as an expected skip.
        if (BattleScreen.remoteBattle) {
            if (EventQueue.instance.isApplicable(pendingPacket)) {
                Projectile[] projectiles = NetworkFacade.getWorld().takeSnapshots();
                this.pendingPacket = null;
                PacketWriter packet;
                (packet = new PacketWriter()).writeInt(1300100);
                BattleNetThread.sendOrders(packet, projectiles);
                GameController.receive(packet);
                sent = packet.closed;
                stream = packet.input;
            } else {
                notSent = 1;
            }
        } else {
            // Snapshots are taken but discarded here. Nothing is read while the world's queue
            // holds more than 10 entries, so at most 10 groups are read per pass.
            NetworkFacade.getWorld().takeSnapshots();
            stream = BattleScreen.inputStream;
            if (NetworkFacade.getWorld().getQueueSize() > 10) return;
            count = 0;
            sections = new TileArray[10];
            // Each iteration adds at most one entry, numbered groupBase + count, so dispatched
            // group numbers stay consecutive.
            goto_check: for (int k = 0; k < 10 && running && count < sections.length; ++k) {
                if (BattleScreen.pendingSection == null) {
                    // group id of the records being collected
                    int groupId = -1;
                    // sections read for that group
                    Vector parts = new Vector();
                    // Reads records until one from another group appears or the end group is
                    // known. The header (size, type, group) lives in BattleScreen fields, and
                    // recordSize stays set when the header belongs to another group, so a later
                    // call resumes with that header instead of rereading it.
                    goto_check2: while (BattleScreen.endGroup < 0) {
                        try {
                            if (BattleScreen.recordSize < 0) {
                                BattleScreen.recordSize = stream.readInt();
                                BattleScreen.recordType = stream.readInt();
                                BattleScreen.recordGroup = stream.readInt();
                            }
                            if (groupId == -1 || groupId == BattleScreen.recordGroup) {
                                groupId = BattleScreen.recordGroup;
                                switch (BattleScreen.recordType) {
                                	case 1600: // section record
                                		parts.addElement(new Section(stream));
                                	    break;
                                	case 1700: // End group
                                	    BattleScreen.endGroup = groupId;
                                	    break;
                                	default:
                                	    break;
                                }
                                BattleScreen.recordSize = -1;
                            } else {
                                break goto_check2;
                            }
                        } catch (EOFException e) {
                            if (BattleScreen.endGroup < 0) {
                                BattleScreen.endGroup = BattleScreen.groupBase + count;
                            }
                            break goto_check2;
                        } catch (Exception e) {
                            running = false;
                            BattleScreen.endGroup = BattleScreen.groupBase + count;
                            NetworkFacade.flush();
                            break goto_check2;
                        }
                    }
                    // groupId stays -1 when no record was read, so no pending group is made.
                    if (groupId >= 0) {
                        Section[] items = new Section[parts.size()];
                        for (int n = 0; n < parts.size(); ++n) {
                            items[n] = (Section) parts.elementAt(n);
                        }
                        BattleScreen.pendingSection = new TileArray(items);
                        BattleScreen.pendingGroup = groupId;
                    }
                }
                if (BattleScreen.pendingSection != null) {
                    // The pending group is placed only when it is the next expected number; until
                    // then an empty TileArray fills each missing number. Example: groupBase 5 with
                    // pendingGroup 7 gives empty entries for 5 and 6, and group 7 goes in on the
                    // third iteration.
                    if (BattleScreen.pendingGroup == (BattleScreen.groupBase + count)) {
                        sections[count++] = BattleScreen.pendingSection;
                        BattleScreen.pendingSection = null;
                    } else {
                        sections[count++] = new TileArray(new Section[0]);
                    }
                }
                // Once the end group is reached, a single null entry is appended as the end
                // marker, growing the array by one if it is full, and the loop stops. endSent
                // keeps later passes from adding the marker again.
                if (BattleScreen.endGroup >= 0 && !BattleScreen.endSent && BattleScreen.endGroup <= BattleScreen.groupBase + count) {
                    BattleScreen.endSent = true;
                    if (count == sections.length) {
                        TileArray[] copy = sections;
                        sections = new TileArray[sections.length + 1];
                        System.arraycopy(copy, 0, sections, 0, copy.length);
                    }
                    sections[count++] = null;
                    running = false;
                    break goto_check;
                }
            }
            // Trims the array so dispatch receives exactly count entries.
            if (sections.length != count) {
                TileArray[] copy = sections;
                sections = new TileArray[count];
                System.arraycopy(copy, 0, sections, 0, count);
            }
            Vector result = new Vector(sections.length);
            for (int k = 0; k < sections.length; ++k) {
                result.addElement(sections[k]);
            }
            NetworkFacade.dispatch(result);
            // groupBase advances past every dispatched entry, including the null marker.
            BattleScreen.groupBase += count;
        }
        // sent can be true only after the remote exchange, so the reply's first int selects the
        // handling.
        if (sent) {
            try {
                NetworkFacade.getWorld().pendingCount++;
                int type = 1300101;
                if (BattleScreen.remoteBattle) {
                    type = stream.readInt();
                }
                switch (type) {
                    case 1101119:
                        // Stops the loop and shows the message.
                        running = false;
                        GameController.showError("Осуществлен вход персонажем с другого устройства");
                        break;
                    case 1300101:
                        if (BattleScreen.remoteBattle) {
                            readSizedOrders(stream);
                            pendingPacket = EventQueue.instance.readEventsOrNull(stream, false, false);
                        } else {
                            return;
                        }
                        break;
                    // Reads the round id and the final orders and closes the chat notifier. It
                    // then spins until neither the notifier nor the menu screens are busy before
                    // stopping the loop and flushing.
                    case 1300110:
                        BattleScreen.roundId = stream.readInt();
                        readSizedOrders(stream);
                        ChatManager.notifier.close();
                        MenuController.instance.screens.tickPending();
                        while (true) {
                            if (!ChatManager.notifier.busy && !MenuController.instance.screens.isBusy2()) {
                                running = false;
                                NetworkFacade.flush();
                                break;
                            }
                            Thread.yield();
                        }
                        break;
                    case 1300201:
                        break;
                    // An unknown reply type stops the loop, reports the type and shows a
                    // lost-connection message.
                    default:
                        running = false;
                        GameController.reportError("Income wrong packet in battle " + type, true, false, null);
                        GameController.showError("Соединение с сервером потеряно. Перезапустите игру.");
                        return;
                }
            } catch (Exception e) {
                GameController.reportError("Can't get orders " + e.toString(), true, true, e);
            }
            return;
        }
        // A remote pass that attempted the exchange but got packet.closed false stops the loop.
        if (BattleScreen.remoteBattle && notSent == 0) {
            running = false;
            GameController.reportError("BattleNetTh cant send req", true, true, null);
        }
    }

    /**
     * The record count is read as a signed short.
     */
    private void readSizedOrders(DataInputStream stream) throws IOException {
        int count = stream.readShort();
        readOrders(stream, count);
    }

    /**
     * Reads count records and groups consecutive ones by id into TileArrays, which are enqueued
     * together. Kind 0 carries a Section; kind 2 carries only an id, which can close the previous
     * group or open an empty one. Other kinds consume only their byte. Example: records (0, id 4),
     * (0, id 4), (2, id 9) give a two-section TileArray for 4 and an empty one for 9.
     */
    private void readOrders(DataInputStream stream, int count) throws IOException {
        outer: while (true) {
            Vector groups = new Vector();
            int currentId = -1;
            Vector group = new Vector();
            for (int index = 0; index < count; ++index) {
                byte kind;
                if ((kind = stream.readByte()) == 0 || kind == 2) {
                    int id = stream.readInt();
                    if (currentId == -1) {
                        currentId = id;
                    }
                    if (currentId != id) {
                        Section[] items = new Section[group.size()];
                        for (int n = 0; n < items.length; ++n) {
                            items[n] = (Section) group.elementAt(n);
                        }
                        groups.addElement(new TileArray(items));
                        currentId = id;
                        group.removeAllElements();
                    }
                    if (kind == 0) {
                        group.addElement(new Section(stream));
                    }
                } else if (kind == 1) {
                    // a new battle arrives inline; the remaining records are read from scratch
                    System.out.println("income battle type 1");
                    Battle battle;
                    NetworkFacade.setCurrent(battle = new Battle(GameController.currentMap, stream, new Object()));
                    // count becomes the number of records after the battle record (count 5, index
                    // 1 leaves 3), and index restarts from 0.
                    count = count - index - 1;
                    continue outer;
                }
            }
            if (currentId >= 0) {
                Section[] items = new Section[group.size()];
                for (int index = 0; index < items.length; ++index) {
                    items[index] = (Section) group.elementAt(index);
                }
                groups.addElement(new TileArray(items));
                group.removeAllElements();
            }
            NetworkFacade.enqueue(groups);
            break;
        }
    }
}
