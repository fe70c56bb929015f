// Stand-in for Realm's Android database (its native core does not load on this machine): an in-memory store under
// Realm's own names, with only the members the SDK calls. Stored objects are the instances themselves; a change
// listener runs on the main looper after each commit. A failed transaction is not rolled back.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<String, Store> stores = new HashMap<>();
    private static final ThreadLocal<Map<Store, Realm>> perThread = ThreadLocal.withInitial(HashMap::new);
    private static final ExecutorService asyncWriter = Executors.newSingleThreadExecutor();

    final Store store;
    private boolean inTransaction;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Does nothing here; Realm's init loads its native library and sets the default configuration.
     */
    public static void init(Context context) {
    }

    /**
     * Only the path is read; it keys an in-memory store, where Realm opens a file.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Store store = stores.get(configuration.getPath());
        if (store == null) {
            store = new Store();
            stores.put(configuration.getPath(), store);
        }
        return of(store);
    }

    /** Like Realm's own cache: one instance per thread and file. */
    static Realm of(Store store) {
        return perThread.get().computeIfAbsent(store, Realm::new);
    }

    static synchronized Store storeOf(Object object) {
        for (Store store : stores.values()) {
            if (store.contains(object)) return store;
        }
        return null;
    }

    static synchronized boolean isDeleted(Object object) {
        for (Store store : stores.values()) {
            if (store.deleted.containsKey(object)) return true;
        }
        return false;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction");
        store.lock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) throw new IllegalStateException("Not in a write transaction");
        inTransaction = false;
        store.lock.unlock();
        // All tracked results, from any thread, are refreshed here on the committing thread; Realm
        // advances other threads' results through their own loopers.
        store.changed();
    }

    /**
     * Writes made since beginTransaction are kept and nothing is notified; Realm's
     * cancelTransaction discards them.
     */
    public void cancelTransaction() {
        if (!inTransaction) throw new IllegalStateException("Not in a write transaction");
        inTransaction = false;
        store.lock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            // Commits even when execute throws; Realm cancels the transaction and rethrows
            // instead.
            commitTransaction();
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        // Nothing is returned to cancel with, unlike Realm's RealmAsyncTask; all async writes run
        // in order on one shared worker thread.
        asyncWriter.execute(() -> of(store).executeTransaction(transaction));
    }

    /**
     * Ignored: results refresh after every commit, while Realm stops live updates when this is
     * false.
     */
    public void setAutoRefresh(boolean autoRefresh) {
    }

    /** Drops this thread's cached instance; the next getInstance gives a new one. */
    public void close() {
        // Ends this thread's instance at once, however many getInstance calls came before, and the
        // object stays usable; Realm counts references and throws on use after the last close.
        perThread.get().remove(store, this);
    }

    /**
     * No write transaction is checked here, in copyToRealmOrUpdate or in insertOrUpdate, while
     * Realm throws IllegalStateException for writes outside one; deleteAll also refreshes and
     * notifies nothing by itself.
     */
    public void deleteAll() {
        synchronized (store) {
            for (Object object : store.managed) store.deleted.put(object, true);
            store.rows.clear();
            store.managed.clear();
        }
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (Store.primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        synchronized (store) {
            return store.manage(object, new IdentityHashMap<>());
        }
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        synchronized (store) {
            Map<Object, Object> done = new IdentityHashMap<>();
            for (RealmModel object : objects) store.manage(object, done);
        }
    }

    /**
     * Copies managed and unmanaged objects alike, while Realm throws IllegalArgumentException for
     * unmanaged or deleted ones; links are followed to any depth.
     */
    public <E extends RealmModel> E copyFromRealm(E object) {
        synchronized (store) {
            return Store.copy(object, new IdentityHashMap<>());
        }
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copyFromRealm(object));
        return copies;
    }

    /** The rows of one Realm file, by model class, and the live results to refresh after a commit. */
    static final class Store {
        final ReentrantLock lock = new ReentrantLock();
        final Map<Class<?>, List<Object>> rows = new HashMap<>();
        final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<>());
        final Map<Object, Boolean> deleted = Collections.synchronizedMap(new WeakHashMap<>());
        final List<WeakReference<RealmResults<?>>> results = new ArrayList<>();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        synchronized boolean contains(Object object) {
            return managed.contains(object);
        }

        synchronized List<Object> rowsOf(Class<?> clazz) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Class<?>, List<Object>> entry : rows.entrySet()) {
                if (clazz.isAssignableFrom(entry.getKey())) list.addAll(entry.getValue());
            }
            return list;
        }

        synchronized void remove(Object object) {
            if (managed.remove(object)) {
                deleted.put(object, true);
                List<Object> list = rows.get(object.getClass());
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) == object) {
                        list.remove(i);
                        break;
                    }
                }
            }
        }

        synchronized void track(RealmResults<?> result) {
            results.add(new WeakReference<>(result));
        }

        void changed() {
            List<RealmResults<?>> live = new ArrayList<>();
            synchronized (this) {
                for (int i = results.size() - 1; i >= 0; i--) {
                    RealmResults<?> result = results.get(i).get();
                    if (result == null) results.remove(i);
                    else live.add(result);
                }
            }
            for (RealmResults<?> result : live) result.refresh();
            mainHandler.post(() -> {
                for (RealmResults<?> result : live) result.notifyListeners();
            });
        }

        @SuppressWarnings("unchecked")
        <E> E manage(E object, Map<Object, Object> done) {
            if (!(object instanceof RealmModel)) return object;
            if (done.containsKey(object)) return (E) done.get(object);
            Object target = object;
            if (!managed.contains(object)) {
                Field key = primaryKey(object.getClass());
                Object existing = key == null ? null : find(object.getClass(), key, get(key, object));
                if (existing != null) {
                    target = existing;
                } else {
                    rows.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
                    managed.add(object);
                }
            }
            done.put(object, target);
            for (Field field : persisted(object.getClass())) {
                Object value = get(field, object);
                if (value instanceof RealmList) {
                    RealmList<Object> list = (RealmList<Object>) value;
                    RealmList<Object> stored = target == object ? list : new RealmList<>();
                    for (int i = 0; i < list.size(); i++) {
                        Object element = manage(list.get(i), done);
                        if (stored == list) list.set(i, element);
                        else stored.add(element);
                    }
                    value = stored;
                } else {
                    value = manage(value, done);
                }
                set(field, target, value);
            }
            return (E) target;
        }

        private Object find(Class<?> clazz, Field key, Object value) {
            for (Object row : rows.getOrDefault(clazz, Collections.emptyList())) {
                if (Objects.equals(get(key, row), value)) return row;
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        static <E> E copy(E object, Map<Object, Object> done) {
            if (!(object instanceof RealmModel)) return object;
            if (done.containsKey(object)) return (E) done.get(object);
            try {
                Constructor<?> constructor = object.getClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                Object copy = constructor.newInstance();
                done.put(object, copy);
                for (Field field : persisted(object.getClass())) {
                    Object value = get(field, object);
                    if (value instanceof RealmList) {
                        RealmList<Object> list = new RealmList<>();
                        for (Object element : (RealmList<?>) value) list.add(copy(element, done));
                        value = list;
                    } else {
                        value = copy(value, done);
                    }
                    set(field, copy, value);
                }
                return (E) copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        static Field primaryKey(Class<?> clazz) {
            for (Field field : persisted(clazz)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) return field;
            }
            return null;
        }

        static List<Field> persisted(Class<?> clazz) {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Ignore.class)) continue;
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        }

        static Field field(Class<?> clazz, String name) {
            for (Field field : persisted(clazz)) {
                if (field.getName().equals(name)) return field;
            }
            throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
        }

        static Object get(Field field, Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        static void set(Field field, Object object, Object value) {
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
