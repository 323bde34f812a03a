/*
 * Wraps one subscriber entry and one event in a Runnable, so that whoever runs it on the entry's
 * executor makes that handler receive the event; instances come only from create.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The delivery of one event to one subscribed handler, run on that handler's executor.
 */
final class EventDelivery implements Runnable {
    /**
     * The key is the handler that run calls; the executor in the value is never read here.
     */
    private final Map.Entry<EventHandler<Object>, Executor> handlerEntry;
    private final Event<?> event;

    private EventDelivery(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        this.handlerEntry = entry;
        this.event = event;
    }

    static Runnable create(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        return new EventDelivery(entry, event);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // The unchecked cast lets an event of any type reach a handler typed for Object.
        handlerEntry.getKey().handle((Event<Object>) event);
    }
}
