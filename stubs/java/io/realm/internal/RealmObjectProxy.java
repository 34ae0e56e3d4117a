/*
 * Stand-in for Realm (io.realm), which cannot run on the JVM here: only the members the app calls,
 * written from its callers.
 */
package io.realm.internal;

/** Marks a managed proxy object; the stand-in keeps plain model objects, so none implements it. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
