// Stand-in for the Firebase events types (served by no registry here) that the event bus in
// com.google.firebase.components uses.
package com.google.firebase.events;

public interface EventHandler<T> {
    void handle(Event<T> event);
}
