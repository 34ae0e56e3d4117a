/*
 * Upgrades the stored AppInfo schema when a Realm file older than version 6 is opened, adding the
 * two icon pack columns. Each helper adds its column only when the schema lacks that field name,
 * then runs a transform that writes the given default into every existing row. A column that is
 * already present is left as it is, defaults included.
 */
package com.raldero.appfinder.db;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;

public class AppInfoMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        RealmObjectSchema schema = realm.getSchema().get("AppInfo");

        // Files at version 5 or below get both columns; because each helper checks separately, a
        // file that already has one of them only gains the other.
        if (oldVersion < 6) {
            addBooleanField(schema, "useIconPack", false);
            addField(schema, "iconPackIconPath", String.class, "");
        }
    }

    private void addBooleanField(RealmObjectSchema schema, final String fieldName, final boolean defaultValue) {
        if (!schema.getFieldNames().contains(fieldName)) {
            schema.addField(fieldName, boolean.class).transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.set(fieldName, defaultValue);
                }
            });
        }
    }

    private <T> void addField(RealmObjectSchema schema, final String fieldName, final Class<T> tClass, final Object defaultValue) {
        if (!schema.getFieldNames().contains(fieldName)) {
            schema.addField(fieldName, tClass).transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.set(fieldName, defaultValue);
                }
            });
        }
    }
}
