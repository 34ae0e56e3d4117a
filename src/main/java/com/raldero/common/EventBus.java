/*
 * Ties each subscription to its event class. subscribe attaches the action to the shared subject
 * and files the subscription in a group under that class, so unsubscribe can cancel a whole class
 * at once and clear can cancel everything while the bus itself stays usable.
 */
package com.raldero.common;

import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;
import rx.subscriptions.CompositeSubscription;

/**
 * Process-wide event bus on RxJava: events reach the subscribers of their class on the thread
 * that posts them.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    /**
     * The serialized wrapper lets several threads call post at once. The publish subject delivers
     * only events posted after a subscriber joins, with no replay.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());
    private final Map<Class<?>, CompositeSubscription> subscriptions = new HashMap<>();

    public static EventBus getInstance() {
        return instance;
    }

    public <T> Subscription subscribe(Class<T> eventClass, Action1<T> action) {
        // ofType passes events that are instances of eventClass, so a subscriber to a superclass
        // also gets its subclasses. The group below, though, is keyed by the exact class given.
        Subscription subscription = bus.ofType(eventClass).subscribe(action);
        synchronized (subscriptions) {
            CompositeSubscription group = subscriptions.get(eventClass);
            if (group == null) {
                group = new CompositeSubscription();
                subscriptions.put(eventClass, group);
            }
            group.add(subscription);
        }
        return subscription;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public void unsubscribe(Class<?> eventClass) {
        synchronized (subscriptions) {
            CompositeSubscription group = subscriptions.remove(eventClass);
            if (group != null) {
                group.unsubscribe();
            }
        }
    }

    public void clear() {
        synchronized (subscriptions) {
            for (CompositeSubscription group : subscriptions.values()) {
                group.unsubscribe();
            }
            subscriptions.clear();
        }
    }
}
