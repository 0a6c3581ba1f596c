/*
 * Keeps a single shared list of messages, at most one per sender when they are added through
 * insert(). The newest message sits at the front.
 */
package app.message;

import java.util.Vector;

public final class MessageQueue {
    private MessageQueue() {
        this.queue = new Vector();
    }
    
    public final void remove() {
        // Removes every message, not a single one.
        this.queue.removeAllElements();
    }
    
    public final boolean containsId(final int id) {
        for (int i = 0; i < this.queue.size(); ++i) {
            if (((Message)this.queue.elementAt(i)).senderId == id) {
                return true;
            }
        }
        return false;
    }
    
    public final Vector getMessages() {
        // Returns the live Vector, so changes made by the caller affect the queue directly.
        return this.queue;
    }
    
    public final int size() {
        return this.queue.size();
    }
    
    public final void insert(final Message message) {
        for (int i = 0; i < this.queue.size(); ++i) {
            if (((Message)this.queue.elementAt(i)).senderId == message.senderId) {
                this.queue.removeElementAt(i);
                // Decrementing after a removal rechecks the same index, because the following
                // elements have shifted down by one.
                --i;
            }
        }
        // Any earlier message from the same sender is dropped first, so re-adding a sender
        // replaces its entry and moves it to the front.
        this.queue.insertElementAt(message, 0);
    }
    
    public final Message get(final int id) {
        Message message = null;
        for (int i = 0; i < this.queue.size(); ++i) {
            // Every match is removed; if several exist, the one found last is returned. The result
            // is null when the sender is absent.
            if (((Message)this.queue.elementAt(i)).senderId == id) {
                message = (Message)this.queue.elementAt(i);
                this.queue.removeElementAt(i);
                --i;
            }
        }
        return message;
    }
    
    public static final MessageQueue INSTANCE;
    private final Vector queue;
    
    static {
        INSTANCE = new MessageQueue();
    }
}
