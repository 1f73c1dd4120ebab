package app.core;

/**
 * Base for instants: ordered by their millis.
 */
public abstract class AbstractInstant implements SortableItem {
    @Override
    public int compareTo(SortableItem other) {
        return Long.compare(getTimestamp(), other.getTimestamp());
    }
}
