/*
 * Checks EventBus delivery through a shared log of "name:payload" lines written by the handlers.
 * An event published before enablePublishingAndFlushPending is held back, then goes through the
 * executor of the handler that receives it. A handler gets only events whose type equals the type
 * it subscribed to, so the Object handler never sees the String event, and an unsubscribed handler
 * gets nothing.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class EventBusTest {
    /**
     * JUnit makes a new instance for each test, so the log starts empty.
     */
    private final List<String> log = new ArrayList<>();

    private EventHandler<Object> handler(final String name) {
        return new EventHandler<Object>() {
            @Override
            public void handle(Event<Object> event) {
                log.add(name + ":" + event.getPayload());
            }
        };
    }

    @Test
    public void queuesUntilStartedThenDeliversByExactTypeThroughEachExecutor() {
        final List<Runnable> queued = new ArrayList<>();
        // This executor only stores tasks, so the test decides when delivery runs.
        Executor later = new Executor() {
            @Override
            public void execute(Runnable command) {
                queued.add(command);
            }
        };
        EventBus bus = new EventBus(later);
        bus.subscribe(String.class, handler("string"));
        // A direct executor handles events on the publishing thread.
        bus.subscribe(Object.class, Runnable::run, handler("object"));

        bus.publish(new Event<>(String.class, "a"));
        assertEquals(0, queued.size());

        bus.enablePublishingAndFlushPending();
        // Exactly one task: the String event goes only to the String handler, and nothing is
        // logged until the task runs.
        assertEquals(1, queued.size());
        assertEquals(0, log.size());
        queued.get(0).run();
        assertEquals(List.of("string:a"), log);

        bus.publish(new Event<>(Object.class, "b"));
        // The Object event runs at once through the direct executor and reaches only the Object
        // handler.
        assertEquals(List.of("string:a", "object:b"), log);
    }

    @Test
    public void unsubscribedHandlerGetsNothing() {
        // With a direct executor, any delivery would appear in the log before the assertion.
        EventBus bus = new EventBus(Runnable::run);
        EventHandler<Object> handler = handler("h");
        bus.subscribe(String.class, handler);
        bus.enablePublishingAndFlushPending();
        bus.unsubscribe(String.class, handler);
        bus.publish(new Event<>(String.class, "x"));
        assertEquals(0, log.size());
    }
}
