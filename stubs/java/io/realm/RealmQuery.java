// Stand-in for Realm's query (see Realm.java): conditions on the model's Java field names, and-ed; or() joins
// the conditions before it and after it as two alternatives, and binding tighter than or as in Realm.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    private final Realm.Store store;
    private final Class<E> clazz;
    private List<Predicate<Object>> conditions = new ArrayList<>();
    private final List<List<Predicate<Object>>> alternatives = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    private Object value(Object row, String fieldName) {
        return Realm.Store.get(Realm.Store.field(row.getClass(), fieldName), row);
    }

    private RealmQuery<E> where(String fieldName, Predicate<Object> test) {
        Realm.Store.field(clazz, fieldName);
        conditions.add(row -> test.test(value(row, fieldName)));
        return this;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).longValue() == ((Number) b).longValue();
        return Objects.equals(a, b);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return where(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return where(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return where(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return where(fieldName, v -> !same(v, value));
    }

    /**
     * A field value that is not a number just fails this test here, while Realm throws
     * IllegalArgumentException for a field of the wrong type, and lessThan below does the same.
     */
    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return where(fieldName, v -> v instanceof Number && ((Number) v).longValue() > value);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return where(fieldName, v -> v instanceof Number && ((Number) v).longValue() < value);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        if (casing == Case.INSENSITIVE) {
            String lower = value.toLowerCase(Locale.ROOT);
            return where(fieldName, v -> v != null && v.toString().toLowerCase(Locale.ROOT).contains(lower));
        }
        return where(fieldName, v -> v != null && v.toString().contains(value));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        alternatives.add(conditions);
        conditions = new ArrayList<>();
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = Realm.Store.field(clazz, fieldName);
        Comparator<Object> byField = Comparator.comparing(row -> (Comparable) Realm.Store.get(field, row),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        if (sortOrder == Sort.DESCENDING) byField = byField.reversed();
        order = order == null ? byField : order.thenComparing(byField);
        return this;
    }

    List<E> rows() {
        List<E> found = new ArrayList<>();
        List<List<Predicate<Object>>> all = new ArrayList<>(alternatives);
        all.add(conditions);
        for (Object row : store.rowsOf(clazz)) {
            boolean match = false;
            for (List<Predicate<Object>> alternative : all) {
                boolean allTrue = true;
                for (Predicate<Object> condition : alternative) allTrue &= condition.test(row);
                match |= allTrue;
            }
            if (match) found.add(clazz.cast(row));
        }
        if (order != null) found.sort(order);
        return found;
    }

    public long count() {
        return rows().size();
    }

    public E findFirst() {
        List<E> found = rows();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, this);
    }
}
