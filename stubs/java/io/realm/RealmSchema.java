/*
 * Stand-in for Realm (io.realm), which cannot run on the JVM here: only the members the app calls,
 * written from its callers.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmSchema {

    final List<RealmObjectSchema> classes = new ArrayList<>();

    void add(RealmObjectSchema objectSchema) {
        classes.add(objectSchema);
    }

    /** The schema of a class by its simple name, as Realm names classes; null when absent. */
    public RealmObjectSchema get(String className) {
        for (RealmObjectSchema objectSchema : classes) {
            if (objectSchema.className.endsWith("." + className) || objectSchema.className.equals(className)) {
                return objectSchema;
            }
        }
        return null;
    }
}
