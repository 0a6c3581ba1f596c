/*
 * Stores one queued message with its sender and text, and records the creation time so that its
 * prefix can blink.
 */
package app.message;

import app.core.GameUtils;

public final class Message {
    public Message(final boolean inbound, final int senderId, final String text) {
        this.bnOut = inbound;
        this.senderId = senderId;
        this.text = text;
        this.lastBlinkTime = GameUtils.currentTime;
    }
    
    // The prefix blinks for a while after the message was created
    public final String getDisplayText() {
        // For 1800 time units the prefix alternates every 300: at age 450, 450 % 600 = 450 ≥ 300
        // gives two spaces. Both prefixes are two characters, so the text does not shift.
        return ((GameUtils.currentTime - this.lastBlinkTime < 1800L && (GameUtils.currentTime - this.lastBlinkTime) % 600L >= 300L) ? "  " : "\u0370\u0371") + this.text;
    }
    
    public boolean bnOut;
    public int senderId;
    public String text;
    private long lastBlinkTime;
}
