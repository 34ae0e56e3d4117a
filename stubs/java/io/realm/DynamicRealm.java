/*
 * Stand-in for Realm (io.realm), which cannot run on the JVM here: only the members the app calls,
 * written from its callers.
 */
package io.realm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The stored form of a realm: its schema version and, per class, its fields and rows. */
public class DynamicRealm {

    private static final String FORMAT = "io.realm stand-in 1";

    final long version;
    private final RealmSchema schema = new RealmSchema();

    DynamicRealm(long version) {
        this.version = version;
    }

    public RealmSchema getSchema() {
        return schema;
    }

    static DynamicRealm read(DataInputStream in) throws IOException {
        if (!FORMAT.equals(in.readUTF())) {
            throw new IOException("Not a realm file");
        }
        DynamicRealm realm = new DynamicRealm(in.readLong());
        int classCount = in.readInt();
        for (int i = 0; i < classCount; i++) {
            realm.schema.add(RealmObjectSchema.read(in));
        }
        return realm;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeUTF(FORMAT);
        out.writeLong(version);
        out.writeInt(schema.classes.size());
        for (RealmObjectSchema objectSchema : schema.classes) {
            objectSchema.write(out);
        }
    }
}
