/*
 * Stand-in for Realm (io.realm), which cannot run on the JVM here: only the members the app calls,
 * written from its callers.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance per realm file: objects are kept in memory per model class and, unless the
 * configuration is in memory, written with the schema version to the file named after the
 * configuration in the app's files dir after every commit.
 */
public class Realm implements Closeable {

    private static Context appContext;
    private static final Map<String, Realm> instances = new HashMap<>();

    private final RealmConfiguration configuration;
    private final File file;
    private final Map<Class<?>, List<RealmObject>> objects = new LinkedHashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private final List<RealmChangeListener<Realm>> listeners = new CopyOnWriteArrayList<>();
    private int modCount;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Realm keeps an instance per thread; here a single instance per file path is shared by every
     * thread that asks for it.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        File file = new File(appContext.getFilesDir(), configuration.name);
        synchronized (instances) {
            Realm realm = instances.get(file.getPath());
            if (realm == null) {
                realm = new Realm(configuration, configuration.inMemory ? null : file);
                instances.put(file.getPath(), realm);
            }
            return realm;
        }
    }

    private Realm(RealmConfiguration configuration, File file) {
        this.configuration = configuration;
        this.file = file;
        if (file != null && file.exists()) {
            load();
        }
    }

    /** Reads the file, runs the configured migration when it is older, and keeps its objects. */
    private void load() {
        DynamicRealm stored;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            stored = DynamicRealm.read(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read realm file " + file, e);
        }
        long newVersion = configuration.schemaVersion;
        if (stored.version > newVersion) {
            throw new IllegalArgumentException("Realm file has a newer schema version: " + stored.version);
        }
        if (stored.version < newVersion) {
            if (configuration.migration == null) {
                throw new IllegalStateException("Migration is required from schema version " + stored.version);
            }
            configuration.migration.migrate(stored, stored.version, newVersion);
        }
        for (RealmObjectSchema schema : stored.getSchema().classes) {
            Class<?> modelClass;
            try {
                modelClass = Class.forName(schema.className, true, Realm.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue;
            }
            List<RealmObject> list = list(modelClass);
            for (DynamicRealmObject row : schema.rows) {
                list.add(row.toObject(modelClass));
            }
        }
        if (stored.version < newVersion) {
            save();
        }
    }

    private void save() {
        if (file == null) {
            return;
        }
        DynamicRealm snapshot = new DynamicRealm(configuration.schemaVersion);
        synchronized (objects) {
            for (Map.Entry<Class<?>, List<RealmObject>> entry : objects.entrySet()) {
                snapshot.getSchema().add(RealmObjectSchema.of(entry.getKey(), entry.getValue()));
            }
        }
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            snapshot.write(out);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write realm file " + file, e);
        }
    }

    List<RealmObject> list(Class<?> modelClass) {
        synchronized (objects) {
            List<RealmObject> list = objects.get(modelClass);
            if (list == null) {
                list = new ArrayList<>();
                objects.put(modelClass, list);
            }
            return list;
        }
    }

    /** A copy of the stored objects of one class, taken under the lock. */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> snapshot(Class<E> modelClass) {
        synchronized (objects) {
            return new ArrayList<>((List<E>) list(modelClass));
        }
    }

    int getModCount() {
        return modCount;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> modelClass) {
        return new RealmQuery<>(this, modelClass);
    }

    /**
     * ReentrantLock lets the same thread begin again while it is already in a transaction, where
     * Realm throws IllegalStateException.
     */
    public void beginTransaction() {
        writeLock.lock();
    }

    public void commitTransaction() {
        try {
            modCount++;
            save();
        } finally {
            writeLock.unlock();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (RealmChangeListener<Realm> listener : listeners) {
                    listener.onChange(Realm.this);
                }
            }
        });
    }

    /**
     * Realm discards the transaction's writes, but here only the lock is released: objects added,
     * replaced or deleted in memory stay, and are saved at the next commit.
     */
    public void cancelTransaction() {
        writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    /**
     * No check that a transaction is open, where Realm throws IllegalStateException; the copies
     * and modCount change at once.
     */
    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> items) {
        List<E> copies = new ArrayList<>();
        synchronized (objects) {
            for (E item : items) {
                E copy = RealmObjectSchema.copy(item);
                list(item.getClass()).add(copy);
                copies.add(copy);
            }
            modCount++;
        }
        return copies;
    }

    /** Keeps a stored object as it is; otherwise a copy replaces the stored one equal to it, or is added. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E item) {
        synchronized (objects) {
            List<RealmObject> list = list(item.getClass());
            for (RealmObject stored : list) {
                if (stored == item) {
                    return item;
                }
            }
            E copy = RealmObjectSchema.copy(item);
            int index = list.indexOf(item);
            if (index >= 0) {
                list.get(index).deleted = true;
                list.set(index, copy);
            } else {
                list.add(copy);
            }
            modCount++;
            return copy;
        }
    }

    void delete(List<? extends RealmObject> rows) {
        synchronized (objects) {
            for (RealmObject row : rows) {
                List<RealmObject> list = list(row.getClass());
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i) == row) {
                        list.remove(i);
                        row.deleted = true;
                    }
                }
            }
            modCount++;
        }
    }

    public void deleteAll() {
        synchronized (objects) {
            for (List<RealmObject> list : objects.values()) {
                for (RealmObject row : list) {
                    row.deleted = true;
                }
                list.clear();
            }
            modCount++;
        }
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    /**
     * Does nothing, where Realm releases this instance's reference; here the shared instance stays
     * usable after close.
     */
    @Override
    public void close() {
    }
}
