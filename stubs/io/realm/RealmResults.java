/*
 * These results are a fixed copy, unlike Realm's live, auto-updating results.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/** Stand-in for Realm's query results (see Realm). */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> results) {
        super(results);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> comparator = Comparator.comparing(object -> (Comparable) RealmQuery.read(object, fieldName));
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(sortOrder == Sort.ASCENDING ? comparator : comparator.reversed());
        return sorted;
    }
}
