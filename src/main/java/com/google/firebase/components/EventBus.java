/*
 * Routes each published event to the handlers registered for its type, and runs every handler on
 * the executor it subscribed with or on the default one. Until drainPendingEvents runs, publish
 * only queues events. Draining takes the queue and sets the field to null under the lock, then
 * republishes the queued events in arrival order; after that, publish dispatches straight away.
 * Registration changes happen under the instance lock, while dispatch iterates a concurrent map
 * outside it.
 */
package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements Publisher, Subscriber {

    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType =
            new HashMap<>();
    @GuardedBy("this")
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
    private final Executor defaultExecutor;

    EventBus(Executor executor) {
        this.defaultExecutor = executor;
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);

        synchronized (this) {
            // Checked under the lock so the test and the add cannot interleave with the swap in
            // drainPendingEvents.
            if (pendingEvents != null) {
                pendingEvents.add(event);
                return;
            }
        }

        for (Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
            entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event));
        }
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
        Map<EventHandler<Object>, Executor> subscribers = handlersByType.get(event.getType());
        if (subscribers == null) {
            return Collections.emptySet();
        }
        // Returns the live entry set of a concurrent map, so publish can iterate it outside the
        // lock while others subscribe or unsubscribe.
        return subscribers.entrySet();
    }

    @Override
    public synchronized <T> void subscribe(Class<T> type, Executor executor,
                                           EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        if (!handlersByType.containsKey(type)) {
            handlersByType.put(type, new ConcurrentHashMap<>());
        }
        handlersByType.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, defaultExecutor, handler);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlersByType.get(type);
        if (handlers == null) {
            return;
        }
        handlers.remove(handler);
        // Dropping an emptied map makes getSubscribers fall back to the empty set.
        if (handlers.isEmpty()) {
            handlersByType.remove(type);
        }
    }

    final void drainPendingEvents() {
        Queue<Event<?>> events = null;
        synchronized (this) {
            if (pendingEvents != null) {
                // Only the first call takes a queue; later calls find null and do nothing.
                events = pendingEvents;
                pendingEvents = null;
            }
        }
        if (events != null) {
            for (Event<?> event : events) {
                publish(event);
            }
        }
    }
}
