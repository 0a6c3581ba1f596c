/*
 * Keeps the client's chat state in one shared instance: per-channel message histories, a
 * short-lived id lookup, room state, a persisted list of recent correspondents, and
 * pending-notification flags. Incoming messages go through onMessage, which sorts each one into
 * the public history and its channel list. onMessage then either refreshes the shared notifier,
 * when it already shows that channel, or sets a pending flag and flashes a player-manager slot.
 * joinRoom and selectRoom load a room's history from the server before onMessage accepts room
 * messages. formatMessages renders a history newest first with age separators, and
 * LastWritersSaver persists correspondents in the background.
 */
package game.chat;

import app.GameController;
import app.MessageForm;
import app.PacketWriter;
import app.core.GameUtils;
import app.game.Player;
import com.platform.core.Scheduler;
import text.ChatStrings;
import javax.recordstore.RecordStore;
import javax.recordstore.RecordStoreException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class ChatManager
{
    public static final ChatManager INSTANCE = new ChatManager();
    /**
     * Shared form whose busy flag and target coordinates decide whether a new message only
     * refreshes the open view or raises a pending notification.
     */
    public static final MessageForm notifier = new MessageForm();

    // Age thresholds at which a separator label is inserted between messages
    private static long[] ageIntervals = {
            30 * 60 * 1000L,
            60 * 60 * 1000L,
            3 * 60 * 60 * 1000L,
            8 * 60 * 60 * 1000L,
            24 * 60 * 60 * 1000L,
            2 * 24 * 60 * 60 * 1000L,
            4 * 24 * 60 * 60 * 1000L,
            7 * 24 * 60 * 60 * 1000L,
            14 * 24 * 60 * 60 * 1000L,
            30 * 24 * 60 * 60 * 1000L,
            365 * 24 * 60 * 60 * 1000L
    };

    private static String[] ageLabels = ChatStrings.timeAgoLabels;

    /**
     * Reused by every formatMessages call, which clears it first.
     */
    private StringBuffer textBuffer = new StringBuffer();

    /**
     * Receives every incoming message whatever its channel, capped at 150; the other three lists
     * hold one channel each.
     */
    private Vector publicMessages = new Vector();
    private Vector privateMessages = new Vector();
    private Vector squadMessages = new Vector();
    private Vector roomMessages = new Vector();

    private boolean inRoom = false;
    private int roomId = -1;
    private String roomName = "";
    private boolean online = false;

    /**
     * Loaded lazily from the record store and guarded by lastWritersLock; saverScheduled and
     * saveAgain tell LastWritersSaver whether another write round is due.
     */
    volatile Vector lastWriters = null;
    final Object lastWritersLock = new Object();
    volatile boolean saverScheduled = false;
    volatile boolean saveAgain = false;

    private final Object messageLock = new Object();
    /**
     * messagesById gives lookup by id, and messageOrder keeps arrival order so purgeExpired can
     * drop the oldest entries from the front.
     */
    private Hashtable messagesById = new Hashtable();
    private Vector messageOrder = new Vector();

    private final Object pendingLock = new Object();
    private boolean hasPending = false;
    private Vector pendingIds = new Vector();

    private volatile boolean globalPending = false;
    private volatile boolean offerPending = false;
    private volatile boolean zonePending = false;

    /**
     * Used as a set: only the keys matter, and any non-empty set flashes slot two.
     */
    private final Hashtable activeIds = new Hashtable();

    /**
     * Subtracted from device time in formatMessages so message ages are measured against the
     * adjusted clock.
     */
    private long clockOffset = 0L;

    /**
     * Indexed by channel number; setChannelsEnabled never changes index 0, so public messages stay
     * enabled.
     */
    private boolean[] channelEnabled = new boolean[]{true, true, true, true};
    private ChatMessage pendingOffer = null;

    private ChatManager() {
    }

    public final void setClockOffset(long offset) {
        clockOffset = offset;
    }

    /**
     * When the notifier is showing the mixed channel-0 view, it refreshes so the new switches take
     * effect at once.
     */
    public final void setChannelsEnabled(boolean roomEnabled, boolean privateEnabled, boolean squadEnabled) {
        channelEnabled[2] = roomEnabled;
        channelEnabled[1] = privateEnabled;
        channelEnabled[3] = squadEnabled;
        if (notifier.busy && notifier.getTargetX() == 0) notifier.refreshTitle();
    }

    public final ChatMessage takePendingOffer() {
        ChatMessage pending = pendingOffer;
        pendingOffer = null;
        return pending;
    }

    public final boolean hasActiveIds() {
        if (activeIds.size() > 0) return true;
        return false;
    }

    public final boolean isGlobalPending() {
        return globalPending;
    }

    public final boolean isOfferPending() {
        return offerPending;
    }

    public final boolean isZonePending() {
        return zonePending;
    }

    /**
     * Replaces the whole set; slot two flashes only when at least one id arrives, so an empty
     * array just clears the set.
     */
    public final void setActiveIds(int[] ids) {
        activeIds.clear();
        for(int i = 0; i < ids.length; ++i) {
            int id = ids[i];
            activeIds.put(id, new Object());
        }

        if (ids.length > 0) dispatchState(2);
    }

    private void removeActiveId(int id) {
        activeIds.remove(id);
        dispatchState(-1);
    }

    private void addActiveId(int id) {
        activeIds.put(id, new Object());
        dispatchState(2);
    }

    /**
     * A message whose id is already stored is removed from both structures and appended again, so
     * it moves to the end of messageOrder.
     */
    public final void addMessage(ChatMessage message) {
        synchronized(messageLock) {
            if (messagesById.get(message.messageId) != null) {
                ChatMessage existing = (ChatMessage)messagesById.remove(message.messageId);
                messageOrder.removeElement(existing);
            }

            messagesById.put(message.messageId, message);
            messageOrder.addElement(message);
        }
    }

    public final ChatMessage getMessageById(int id) {
        synchronized(messageLock) {
            return (ChatMessage)messagesById.get(id);
        }
    }

    /**
     * Stops at the first entry younger than 5000 ms. Entries behind it stay even if older, because
     * only the front is examined.
     */
    public final void purgeExpired() {
        synchronized(messageLock) {
            while(messageOrder.size() > 0 && GameUtils.currentTime - ((ChatMessage)messageOrder.elementAt(0)).receivedAt >= 5000L) {
                ChatMessage expired = (ChatMessage)messageOrder.elementAt(0);
                messageOrder.removeElementAt(0);
                messagesById.remove(expired.messageId);
            }
        }
    }

    /**
     * Double-checked: the unlocked null test skips locking once loaded, and the second test inside
     * the lock stops two threads from both reading the store. Record 1 holds an int count followed
     * by that many int ids; an empty store yields an empty list.
     */
    private void loadLastWriters() throws IOException, RecordStoreException {
        if (lastWriters == null) {
            synchronized(lastWritersLock) {
                if (lastWriters != null) {
                    return;
                } else {
                    Vector writers = new Vector();
                    RecordStore store;
                    if ((store = RecordStore.openStore("ll_last_writers", true)).getNumRecords() > 0) {
                        byte[] data = store.getRecord(1);
                        DataInputStream in;
                        int count = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt();

                        for(int i = 0; i < count; ++i) {
                            writers.addElement(new Integer(in.readInt()));
                        }
                    }

                    lastWriters = writers;
                }
            }
        }
    }

    public final int[] getLastWriters() throws IOException, RecordStoreException {
        loadLastWriters();
        synchronized(lastWritersLock) {
            int[] ids = new int[lastWriters.size()];

            for(int i = 0; i < lastWriters.size(); ++i) {
                ids[i] = ((Integer)lastWriters.elementAt(i)).intValue();
            }

            return ids;
        }
    }

    /**
     * Moves the writer to the most recent end, removing any earlier copy first. Past 30 entries
     * the oldest is dropped. Only one saver thread runs at a time; later calls set saveAgain so
     * that thread writes once more.
     */
    public final void addLastWriter(int writer) throws IOException, RecordStoreException {
        loadLastWriters();
        synchronized(lastWritersLock) {
            for(int idx = 0; idx < lastWriters.size(); ++idx) {
                Integer entry = (Integer)lastWriters.elementAt(idx);
                if (entry.intValue() == writer) {
                    lastWriters.removeElementAt(idx);
                    break;
                }
            }

            lastWriters.addElement(writer);
            if (lastWriters.size() > 30) lastWriters.removeElementAt(0);

            if (!saverScheduled) {
                saverScheduled = true;
                Scheduler.register(new Thread(new LastWritersSaver(this))).start();
            } else {
                saveAgain = true;
            }

        }
    }

    /**
     * Returns null when nothing was added since the last call; otherwise it returns the collected
     * ids and empties the list.
     */
    public final int[] takePendingIds() {
        synchronized(pendingLock) {
            if (!hasPending) return null;
            hasPending = false;
            int[] ids = new int[pendingIds.size()];

            for(int i = 0; i < ids.length; ++i) {
                ids[i] = ((Integer)pendingIds.elementAt(i)).intValue();
            }

            pendingIds.removeAllElements();
            return ids;
        }
    }

    /**
     * Every message goes into publicMessages first. For channel 0 that insertion result is the
     * only check. Room messages in the else branch also use it, since they are not kept in
     * roomMessages.
     */
    public final void onMessage(ChatMessage message) {
        boolean added = insertSorted(message, publicMessages, 150);
        switch(message.channel) {
            case 0:
                if (added) {
                    if (notifier.busy && notifier.getTargetX() == message.channel) {
                        notifier.refreshTitle();
                        return;
                    }

                    globalPending = true;
                    dispatchState(1);
                    return;
                }
                break;
            case 1:
                if (insertSorted(message, privateMessages, 50)) {
                    // Private messages are shown without a pending flag when the notifier displays
                    // channel 1, or displays the mixed view with private messages enabled.
                    boolean suppressed = notifier.busy && (notifier.getTargetX() == message.channel || notifier.getTargetX() == 0 && channelEnabled[message.channel]);
                    if (suppressed) {
                        notifier.refreshTitle();
                        return;
                    }

                    zonePending = true;
                    dispatchState(3);
                    return;
                }
                break;
            case 2:
                // Kept in roomMessages only when a room is open and it is one of the message's two
                // slots; otherwise only the public copy remains.
                if (inRoom && (roomId == message.slotA || roomId == message.slotB)) {
                    // Messages with both slots set are capped at 50; those with one slot of -1 are
                    // capped at 100.
                    added = insertSorted(message, roomMessages, message.slotA != -1 && message.slotB != -1 ? 50 : 100);
                    if (added) {
                        if (notifier.busy && notifier.getTargetX() == message.channel && (notifier.getTargetY() == message.slotA || notifier.getTargetY() == message.slotB)) {
                            addPendingId(message);
                            notifier.refreshTitle();
                            return;
                        }

                        // Messages whose messageId equals the player's id do not mark the other
                        // slot as active.
                        if (message.messageId != Player.defaultInstance.id) addActiveId(message.getOtherSlot(Player.defaultInstance.id));
                    }
                } else if (notifier.busy && notifier.getTargetX() == 0 && channelEnabled[message.channel]) {
                    // With the mixed view open, the counterpart is queued for takePendingIds
                    // instead of being marked active.
                    addPendingId(message);
                    notifier.refreshTitle();
                } else if (added && message.messageId != Player.defaultInstance.id) {
                    addActiveId(message.getOtherSlot(Player.defaultInstance.id));
                }
                break;
            case 3:
                // Each new squad message also becomes the offer that takePendingOffer hands out,
                // even when the notifier is already showing it.
                added = insertSorted(message, squadMessages, 50);
                if (added) {
                    pendingOffer = message;
                    if (notifier.busy && (notifier.getTargetX() == message.channel || notifier.getTargetX() == 0 && channelEnabled[message.channel])) {
                        notifier.refreshTitle();
                        return;
                    }

                    offerPending = true;
                    dispatchState(4);
                    return;
                }
        }

    }

    /**
     * The counterpart is the message's slot other than the player's id; duplicates are not queued
     * twice, and messages whose id equals the player's id are ignored.
     */
    private void addPendingId(ChatMessage message) {
        if (message.messageId != Player.defaultInstance.id) {
            synchronized(pendingLock) {
                hasPending = true;
                Integer boxed = new Integer(message.getOtherSlot(Player.defaultInstance.id));
                if (!pendingIds.contains(boxed)) {
                    pendingIds.addElement(boxed);
                }

            }
        }
    }

    /**
     * Keeps the list ascending by sentAt by scanning from the newest end to the first entry not
     * newer than the message. An entry equal in every field is treated as a duplicate and
     * rejected. When the list exceeds the limit, the oldest entry at index 0 is removed.
     */
    private static boolean insertSorted(ChatMessage message, Vector list, int limit) {
        for(int idx = list.size() - 1; idx >= 0; --idx) {
            ChatMessage other;
            if ((other = (ChatMessage)list.elementAt(idx)).sentAt == message.sentAt && other.channel == message.channel && other.messageId == message.messageId && other.slotA == message.slotA && other.slotB == message.slotB && other.text.equals(message.text)) {
                return false;
            }

            if (other.sentAt <= message.sentAt) {
                list.insertElementAt(message, idx + 1);
                if (list.size() > limit) list.removeElementAt(0);
                return true;
            }
        }

        // Reached when the message is older than every entry, or the list is empty.
        list.insertElementAt(message, 0);
        if (list.size() > limit) list.removeElementAt(0);
        return true;
    }

    /**
     * Sends a log record of level, code and text through the controller; failures are printed, not
     * thrown.
     */
    public static void sendClientLog(String text, int level, int code) {
        try {
            PacketWriter packet;
            (packet = new PacketWriter()).writeInt(1421000);
            packet.output.writeInt(level);
            packet.output.writeInt(code);
            packet.output.writeUTF(text);
            GameController.receive(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only states 1 to 4 flash a slot; callers pass -1 to change nothing.
     */
    private static void dispatchState(int state) {
        if (state > 0) {
            switch (state) {
                case 1:
                    GameController.playerManager.flashSlotOne();
                    break;
                case 2:
                    GameController.playerManager.flashSlotTwo();
                    break;
                case 3:
                    GameController.playerManager.flashSlotThree();
                    break;
                case 4:
                    GameController.playerManager.flashSlotFour();
            }

        }
    }

    public final void clearRooms() {
        inRoom = false;
        roomMessages.removeAllElements();
    }

    public static void stopNotifier() {
        if (notifier.busy) notifier.refreshInput();
    }

    /**
     * Shows the loading screen, sends the room name, and on the expected reply reads the room id,
     * message count and messages, then the online flag. Returns true only after that reply; the
     * loading screen is hidden on every path.
     */
    public final boolean joinRoom(String name) {
        boolean result = false;
        GameController.loadingScreen.show(true);
        PacketWriter packet = new PacketWriter();

        try {
            packet.output.writeInt(4500010);
            packet.output.writeUTF(name);
            GameController.receive(packet);
            // Any other reply code leaves the previous room state untouched.
            if (packet.input.readInt() == 4500011) {
                int newRoomId = packet.input.readInt();
                roomMessages.removeAllElements();
                int count = packet.input.readInt();

                for(int idx = 0; idx < count; ++idx) {
                    roomMessages.addElement(new ChatMessage(packet.input));
                }

                inRoom = true;
                roomId = newRoomId;
                roomName = name;
                online = packet.input.readBoolean();
                // Opening the room clears its active mark and points the notifier at it.
                removeActiveId(newRoomId);
                notifier.open(1, 2, newRoomId);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameController.loadingScreen.hide();
        return result;
    }

    /**
     * Same flow as joinRoom, but the reply supplies the room name for the given id, and success is
     * not reported.
     */
    public final void selectRoom(int id) {
        GameController.loadingScreen.show(true);
        PacketWriter packet = new PacketWriter();

        try {
            packet.output.writeInt(4500020);
            packet.output.writeInt(id);
            GameController.receive(packet);
            if (packet.input.readInt() == 4500021) {
                String name = packet.input.readUTF();
                roomMessages.removeAllElements();
                int count = packet.input.readInt();

                for(int idx = 0; idx < count; ++idx) {
                    roomMessages.addElement(new ChatMessage(packet.input));
                }

                inRoom = true;
                roomId = id;
                roomName = name;
                online = packet.input.readBoolean();
                removeActiveId(id);
                notifier.open(1, 2, id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameController.loadingScreen.hide();
    }

    public final void cancelGlobalPending() {
        offerPending = false;
        dispatchState(-1);
        notifier.open(3, 3, -1);
    }

    public final void cancelZonePending() {
        globalPending = false;
        dispatchState(-1);
        notifier.open(1, 0, -1);
    }

    public final void cancelOfferPending() {
        offerPending = false;
        dispatchState(-1);
        notifier.open(1, 3, -1);
    }

    public final void dismissOffer() {
        zonePending = false;
        dispatchState(-1);
        notifier.open(1, 1, -1);
    }

    /**
     * Fills the title template's placeholders with the chat title and a channel-specific count.
     * For the room channel it uses the room name and online state; unknown channels give an empty
     * string.
     */
    public final String describeChannel(int channel) {
        switch (channel) {
            case 0:
                return GameUtils.replaceChar(GameUtils.replaceChar("% ($ рядом)", ChatStrings.instance.chatTitle, '%'), GameController.getEventBadge(), '$');
            case 1:
                return GameUtils.replaceChar(GameUtils.replaceChar("% ($ героев из клана)", ChatStrings.instance.chatTitle, '%'), String.valueOf(GameController.gold), '$');
            case 2:
                return GameUtils.replacePercents("% ПРИВАТ (%):", new String[]{roomName, online ? "онлайн" : "оффлайн"});
            case 3:
                return GameUtils.replaceChar(GameUtils.replaceChar("% ($ героев в отряде)", ChatStrings.instance.chatTitle, '%'), String.valueOf(Player.defaultInstance.table.length), '$');
            default:
                return "";
        }
    }

    /**
     * Walks the chosen list from its end, so newest messages come first. Each message may be
     * preceded by an age label, and lines are separated by newlines. An unknown type returns an
     * empty string.
     */
    public final String formatMessages(int type) {
        Vector list;
        switch(type) {
            case 0:
                list = publicMessages;
                break;
            case 1:
                list = privateMessages;
                break;
            case 2:
                list = roomMessages;
                break;
            case 3:
                list = squadMessages;
                break;
            default:
                return "";
        }

        textBuffer.setLength(0);
        int labelIndex = 0;
        long interval = ageIntervals[0];
        // Device time minus the server offset, so ages match the sender's clock.
        long now = (new Date()).getTime() - clockOffset;
        int idx;
        ChatMessage message;
        long[] result;
        if (type == 0) {
            // In the public view, channel-0 lines show tag and author; other channels appear only
            // when enabled, prefixed by their channel tag.
            for(idx = list.size() - 1; idx >= 0; --idx) {
                if ((message = (ChatMessage)list.elementAt(idx)).channel == 0) {
                    labelIndex = (int)(result = appendAgeLabel(message, textBuffer, labelIndex, interval, now))[0];
                    interval = result[1];
                    if (textBuffer.length() > 0) textBuffer.append("\n");

                    // The bracketed tag appears only when group, rank and serial are all
                    // non-negative.
                    if (message.groupIndex >= 0 && message.rankIndex >= 0 && message.serial >= 0) {
                        textBuffer.append("[").append(ChatStrings.groupTags[message.groupIndex]).append(ChatStrings.rankTags[message.rankIndex]).append(message.serial).append("]");
                    }

                    textBuffer.append(message.author).append("»").append(message.text);
                } else if (channelEnabled[message.channel]) {
                    labelIndex = (int)(result = appendAgeLabel(message, textBuffer, labelIndex, interval, now))[0];
                    interval = result[1];
                    if (textBuffer.length() > 0) textBuffer.append("\n");

                    textBuffer.append(ChatStrings.channelTags[message.channel]).append("»").append(message.author).append(" ").append(message.text);
                }
            }
        } else {
            for(idx = list.size() - 1; idx >= 0; --idx) {
                message = (ChatMessage)list.elementAt(idx);
                labelIndex = (int)(result = appendAgeLabel(message, textBuffer, labelIndex, interval, now))[0];
                interval = result[1];
                if (textBuffer.length() > 0) textBuffer.append("\n");
                if (message.groupIndex >= 0 && message.rankIndex >= 0 && message.serial >= 0) {
                    textBuffer.append("[").append(ChatStrings.groupTags[message.groupIndex]).append(ChatStrings.rankTags[message.rankIndex]).append(message.serial).append("]");
                }

                textBuffer.append(message.author).append("»").append(message.text);
            }
        }

        return textBuffer.toString();
    }

    /**
     * Advances index and interval past every threshold the message's age reaches, then appends one
     * label. For example, starting at index 0 with a 30-minute limit, a 2-hour-old message moves
     * to index 2 with a 3-hour limit and gets ageLabels[1]. Returns the new index and interval for
     * the next message.
     */
    private static long[] appendAgeLabel(ChatMessage message, StringBuffer buffer, int index, long interval, long now) {
        // Index -1 means the oldest label is already shown, so no further labels are added.
        if (index >= 0 && now - message.sentAt >= interval) {
            while(index >= 0 && now - message.sentAt >= interval) {
                ++index;
                if (index >= 11) {
                    index = -1;
                } else {
                    interval = ageIntervals[index];
                }
            }

            if (buffer.length() > 0) buffer.append("\n");
            // Index is at least 1 here, or -1 once the last threshold is passed, which selects the
            // final label.
            buffer.append(ageLabels[index > 0 ? index - 1 : ageLabels.length - 1]);
        }

        return new long[]{index, interval};
    }
}
