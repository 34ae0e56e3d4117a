/*
 * Stand-in for Realm (io.realm), which cannot run on the JVM here: only the members the app calls,
 * written from its callers.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/** One stored row as field values by name. */
public class DynamicRealmObject {

    final Map<String, Object> values = new LinkedHashMap<>();

    public void set(String fieldName, Object value) {
        // Stores any name unchecked; Realm throws for an unknown field.
        values.put(fieldName, value);
    }

    /** Builds the model object; values of fields the class does not declare are left out. */
    RealmObject toObject(Class<?> modelClass) {
        try {
            RealmObject object = (RealmObject) modelClass.newInstance();
            for (Field field : RealmObjectSchema.fieldsOf(modelClass)) {
                if (values.containsKey(field.getName())) {
                    field.set(object, values.get(field.getName()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + modelClass.getName(), e);
        }
    }
}
