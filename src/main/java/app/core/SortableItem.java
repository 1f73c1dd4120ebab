/*
 * Items that compare with each other and expose a timestamp and Chronology.
 */
package app.core;

public interface SortableItem extends Comparable<SortableItem>
{
	public long getTimestamp();
	public abstract Chronology getChronology();
}
