/*
 * Stand-in for Realm (io.realm), which cannot run on the JVM here: only the members the app calls,
 * written from its callers.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Conditions on the fields of one class, evaluated against the realm's current objects. */
public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean matches(Object value);
    }

    private final Realm realm;
    private final Class<E> modelClass;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> modelClass) {
        this.realm = realm;
        this.modelClass = modelClass;
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        field(fieldName);
        fieldNames.add(fieldName);
        conditions.add(condition);
        return this;
    }

    private Field field(String fieldName) {
        for (Field field : RealmObjectSchema.fieldsOf(modelClass)) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Unknown field " + fieldName + " in " + modelClass.getSimpleName());
    }

    private Object value(Object row, String fieldName) {
        try {
            return field(fieldName).get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, final String value, final Case casing) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object stored) {
                if (stored == null || value == null) {
                    return stored == value;
                }
                return casing == Case.INSENSITIVE ? ((String) stored).equalsIgnoreCase(value) : stored.equals(value);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final Integer value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object stored) {
                // A null value throws NullPointerException here, where Realm matches the rows
                // whose field is null.
                return ((Number) stored).longValue() == value.longValue();
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final Boolean value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object stored) {
                return value.equals(stored);
            }
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, final int value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object stored) {
                return ((Number) stored).longValue() > value;
            }
        });
    }

    public RealmQuery<E> between(String fieldName, final long from, final long to) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object stored) {
                long number = ((Number) stored).longValue();
                return number >= from && number <= to;
            }
        });
    }

    /** The matching objects, sorted when a field is given. */
    List<E> evaluate(final String sortField, final Sort sort) {
        List<E> result = new ArrayList<>();
        for (E row : realm.snapshot(modelClass)) {
            boolean matches = true;
            for (int i = 0; i < conditions.size() && matches; i++) {
                matches = conditions.get(i).matches(value(row, fieldNames.get(i)));
            }
            if (matches) {
                result.add(row);
            }
        }
        if (sortField != null) {
            field(sortField);
            Collections.sort(result, new Comparator<E>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(E a, E b) {
                    Object x = value(a, sortField);
                    Object y = value(b, sortField);
                    int order;
                    if (x == null || y == null) {
                        order = x == null ? (y == null ? 0 : -1) : 1;
                    } else if (x instanceof String) {
                        order = ((String) x).compareToIgnoreCase((String) y);
                    } else {
                        order = ((Comparable<Object>) x).compareTo(y);
                    }
                    return sort == Sort.DESCENDING ? -order : order;
                }
            });
        }
        return result;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, null, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sort) {
        return new RealmResults<>(realm, this, fieldName, sort);
    }

    public long count() {
        return evaluate(null, null).size();
    }

    /** The largest value of a numeric field, or null when nothing matches. */
    public Number max(String fieldName) {
        // Always answers a Long and truncates float and double values through longValue(), where
        // Realm answers in the field's own type.
        Long max = null;
        for (E row : evaluate(null, null)) {
            long number = ((Number) value(row, fieldName)).longValue();
            if (max == null || number > max) {
                max = number;
            }
        }
        return max;
    }
}
