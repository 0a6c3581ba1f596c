/*
 * Base for events that read their payload in load and then change the shared Hero.defaultInstance.
 * apply runs the subclass update first and then refreshTarget(true), so every update is followed
 * by a target refresh.
 */
package app.events;

import app.IndirectEvent;

import app.game.Hero;

import java.io.IOException;

public abstract class BaseEvent
        implements IndirectEvent {
    public byte eventId;

    protected BaseEvent(byte eventId) {
        this.eventId = eventId;
    }

    public abstract void applyToStrategy() throws IOException;

    @Override
    public final void apply() throws IOException {
        applyToStrategy();
        Hero.defaultInstance.refreshTarget(true);
    }

    @Override
    public void finish() {
    }

    @Override
    public int getPriority() {
        return 1;
    }
}
