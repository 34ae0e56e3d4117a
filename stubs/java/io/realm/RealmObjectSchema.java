/*
 * Stand-in for Realm (io.realm), which cannot run on the JVM here: only the members the app calls,
 * written from its callers.
 */
package io.realm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The fields and rows of one stored class. */
public class RealmObjectSchema {

    /**
     * Realm also stores boxed numbers, short, byte, Date, byte[] and links; here a field of any
     * other type can be neither added nor stored.
     */
    private static final List<Class<?>> TYPES = Arrays.<Class<?>>asList(
            boolean.class, int.class, long.class, float.class, double.class, String.class);

    final String className;
    private final Map<String, Class<?>> fields = new LinkedHashMap<>();
    final List<DynamicRealmObject> rows = new ArrayList<>();

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private RealmObjectSchema(String className) {
        this.className = className;
    }

    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    /** Adds a field; every row gets the type's default value. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (!TYPES.contains(fieldType) || fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Cannot add field " + fieldName);
        }
        fields.put(fieldName, fieldType);
        for (DynamicRealmObject row : rows) {
            row.set(fieldName, defaultValue(fieldType));
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (DynamicRealmObject row : rows) {
            function.apply(row);
        }
        return this;
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        return null;
    }

    /** The stored fields of a model class: its own and inherited ones below RealmObject. */
    static List<Field> fieldsOf(Class<?> modelClass) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && TYPES.contains(field.getType())) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static <E extends RealmObject> E copy(E item) {
        try {
            E copy = (E) item.getClass().newInstance();
            for (Field field : fieldsOf(item.getClass())) {
                field.set(copy, field.get(item));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + item.getClass().getName(), e);
        }
    }

    static RealmObjectSchema of(Class<?> modelClass, List<RealmObject> objects) {
        RealmObjectSchema schema = new RealmObjectSchema(modelClass.getName());
        List<Field> modelFields = fieldsOf(modelClass);
        for (Field field : modelFields) {
            schema.fields.put(field.getName(), field.getType());
        }
        try {
            for (RealmObject object : objects) {
                DynamicRealmObject row = new DynamicRealmObject();
                for (Field field : modelFields) {
                    row.set(field.getName(), field.get(object));
                }
                schema.rows.add(row);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return schema;
    }

    static RealmObjectSchema read(DataInputStream in) throws IOException {
        RealmObjectSchema schema = new RealmObjectSchema(in.readUTF());
        int fieldCount = in.readInt();
        for (int i = 0; i < fieldCount; i++) {
            String name = in.readUTF();
            int type = in.readInt();
            if (type < 0 || type >= TYPES.size()) {
                throw new IOException("Unknown field type " + type);
            }
            schema.fields.put(name, TYPES.get(type));
        }
        int rowCount = in.readInt();
        for (int r = 0; r < rowCount; r++) {
            DynamicRealmObject row = new DynamicRealmObject();
            for (Map.Entry<String, Class<?>> field : schema.fields.entrySet()) {
                row.set(field.getKey(), readValue(in, field.getValue()));
            }
            schema.rows.add(row);
        }
        return schema;
    }

    /**
     * Writes the stub's own layout rather than Realm's file format: the class name, the field
     * count, each field's name and its index in TYPES, the row count, then each row's values in
     * field order, with a presence flag before each string so that null survives. Reordering TYPES
     * would change what the stored indexes mean.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeUTF(className);
        out.writeInt(fields.size());
        for (Map.Entry<String, Class<?>> field : fields.entrySet()) {
            out.writeUTF(field.getKey());
            out.writeInt(TYPES.indexOf(field.getValue()));
        }
        out.writeInt(rows.size());
        for (DynamicRealmObject row : rows) {
            for (Map.Entry<String, Class<?>> field : fields.entrySet()) {
                writeValue(out, field.getValue(), row.values.get(field.getKey()));
            }
        }
    }

    private static Object readValue(DataInputStream in, Class<?> type) throws IOException {
        if (type == boolean.class) return in.readBoolean();
        if (type == int.class) return in.readInt();
        if (type == long.class) return in.readLong();
        if (type == float.class) return in.readFloat();
        if (type == double.class) return in.readDouble();
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeValue(DataOutputStream out, Class<?> type, Object value) throws IOException {
        if (type == boolean.class) {
            out.writeBoolean((Boolean) value);
        } else if (type == int.class) {
            out.writeInt(((Number) value).intValue());
        } else if (type == long.class) {
            out.writeLong(((Number) value).longValue());
        } else if (type == float.class) {
            out.writeFloat(((Number) value).floatValue());
        } else if (type == double.class) {
            out.writeDouble(((Number) value).doubleValue());
        } else {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF((String) value);
            }
        }
    }
}
