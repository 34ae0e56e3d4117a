/*
 * Stand-in for Realm (io.realm), which cannot run on the JVM here: only the members the app calls,
 * written from its callers.
 */
package io.realm;

/** Base of the stored model classes; an object deleted from its realm is no longer valid. */
public abstract class RealmObject {

    transient boolean deleted;

    public final boolean isValid() {
        return !deleted;
    }
}
