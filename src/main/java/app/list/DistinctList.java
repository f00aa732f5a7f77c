/*
 * Keeps a lazily created list that rejects null and duplicate elements, judging duplicates by
 * equals through contains; subclasses reach the backing list through getItems.
 */
package app.list;

import java.util.ArrayList;
import java.util.List;

public abstract class DistinctList <T> {

    private List<T> items;

    protected synchronized List<T> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    public boolean add(T i) {
        boolean result = false;
        if (i != null) {
            List<T> items = getItems();
            if (!items.contains(i)) {
                result = items.add(i);
            } else {
                // A duplicate counts as success, so the list is unchanged but the caller gets
                // true; only a null element returns false.
                result = true;
            }
        }
        return result;
    }
}
