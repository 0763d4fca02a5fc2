/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

import com.hp.ov.activator.mwfm.EngineWorkItem;

import java.util.PriorityQueue;

/** Higher priority first; first in, first out among equal priorities. */
public class WeightedEngineQueue implements EngineQueue {

    private final PriorityQueue<Object[]> items = new PriorityQueue<Object[]>((a, b) -> {
        int byPriority = Integer.compare(((EngineWorkItem) b[0]).getPriority(), ((EngineWorkItem) a[0]).getPriority());
        return byPriority != 0 ? byPriority : Long.compare((Long) a[1], (Long) b[1]);
    });

    private long added;

    public synchronized void add(EngineWorkItem item) {
        items.add(new Object[] {item, added++});
    }

    /** The next item, or null when the queue is empty. */
    public synchronized EngineWorkItem remove() {
        Object[] next = items.poll();
        return next == null ? null : (EngineWorkItem) next[0];
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public synchronized int size() {
        return items.size();
    }
}
