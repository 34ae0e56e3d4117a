package com.raldero.appfinder.db;

import io.realm.e;
import io.realm.f;
import io.realm.r;
import io.realm.v;

/**
 * Upgrades the AppInfo schema; each step checks whether a field exists first, so running it on a
 * schema that already has the field does nothing.
 */
public class AppInfoMigration implements r {

    @Override
    public void a(e realm, long oldVersion, long newVersion) {

        v schema = realm.k().a("AppInfo");

        // Schemas older than version 6 lack the icon-pack fields; existing rows get false and an
        // empty path.
        if (oldVersion < 6) {
            addBooleanField(schema, "useIconPack", false);
            addField(schema, "iconPackIconPath", String.class, "");
        }
    }

    private void addBooleanField(v schema, final String fieldName, final boolean defaultValue) {
        // Adding a field that already exists would fail, hence the contains check.
        if (!schema.e().contains(fieldName)) {
            schema.b(fieldName, boolean.class).b(new v.a() {
                @Override
                public void a(f obj) {
                    obj.a(fieldName, defaultValue);
                }
            });
        }
    }

    private <T> void addField(v schema, final String fieldName, final Class<T> tClass, final Object defaultValue) {
        if (!schema.e().contains(fieldName)) {
            schema.b(fieldName, tClass).b(new v.a() {
                @Override
                public void a(f obj) {
                    obj.a(fieldName, defaultValue);
                }
            });
        }
    }
}
