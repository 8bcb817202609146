// Stand-in for the maker's common library (com.tallarix.common), written from its callers in this project.
package com.tallarix.common.connection.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread-safe collection whose contents are read as snapshots, so callers may remove elements
 * while they iterate.
 */
public class ConcurrentCachingCollection<T> {

    private final List<T> elements = new ArrayList<>();
    private final boolean allowDuplicates;

    public ConcurrentCachingCollection(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public synchronized boolean add(T element) {
        if (!allowDuplicates && elements.contains(element)) {
            return false;
        }
        return elements.add(element);
    }

    public synchronized boolean remove(T element) {
        return elements.remove(element);
    }

    public synchronized boolean isEmpty() {
        return elements.isEmpty();
    }

    public synchronized List<T> getCollection() {
        return new ArrayList<>(elements);
    }
}
