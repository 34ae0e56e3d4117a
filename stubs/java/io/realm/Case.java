/*
 * Stand-in for Realm (io.realm), which cannot run on the JVM here: only the members the app calls,
 * written from its callers.
 */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
