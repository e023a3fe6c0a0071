package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm, whose engine is a native Android library that no JVM here loads: one
 * in-memory object store shared by every instance, with only the members this project calls.
 */
public class Realm {
    private static final List<RealmObject> objects = new ArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (objects) {
            return new RealmQuery<>(clazz, objects);
        }
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (objects) {
            transaction.execute(this);
        }
    }

    /**
     * Realm throws outside a transaction; this stub never checks.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        objects.add(object);
        return object;
    }

    public void deleteAll() {
        objects.clear();
    }

    public void close() {
    }
}
