// Stand-in for the Firebase events types (served by no registry here) that the event bus in
// com.google.firebase.components uses.
package com.google.firebase.events;

public class Event<T> {
    private final Class<T> type;
    private final T payload;

    public Event(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class<T> getType() {
        return type;
    }

    public T getPayload() {
        return payload;
    }
}
