/*
 * Stands in for a date-time field that cannot be read or set. Every value, text, bound, leap and
 * rounding query throws UnsupportedOperationException naming the type, while adding to an instant
 * still works by delegating to the held duration field. Instances come from the synchronized
 * getInstance factory, which keeps one per field type in a shared cache. Deserialization routes
 * back through that factory, so restored objects rejoin the cache.
 */
package app.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

public final class UnsupportedDateTimeField extends DateTimeField implements Serializable
{
    /**
     * Created lazily on the first getInstance call, it holds at most one field per type, and the
     * most recently requested duration wins.
     */
    private static HashMap<DateTimeFieldType, UnsupportedDateTimeField> cache;
    private final DurationField duration;
    private final DateTimeFieldType type;

    /**
     * Reuses the cached field only when its duration is the very same object, compared by
     * reference rather than equals; otherwise it builds a new field and overwrites the cache
     * entry. For example, asking for type T with duration D1 and then D2 replaces the D1 instance,
     * and a later request with D1 builds yet another.
     */
    public static synchronized UnsupportedDateTimeField getInstance(DateTimeFieldType type, DurationField durationField)
    {
    	UnsupportedDateTimeField field = null;
        // The first call only creates the map, so field stays null and a new instance is made
        // below.
        if (cache == null)
        	cache = new HashMap<DateTimeFieldType, UnsupportedDateTimeField>(7);
        else
        {
            field = cache.get(type);
            if (field != null && field.duration != durationField)
                field = null;
        }
        if (field == null)
        {
            field = new UnsupportedDateTimeField(type, durationField);
            cache.put(type, field);
        }
        return field;
    }

    private UnsupportedDateTimeField(DateTimeFieldType type, DurationField duration)
    {
        // A null type or duration is rejected before anything is put in the cache, so getInstance
        // throws and leaves the cache unchanged.
        if (type == null || duration == null)
            throw new IllegalArgumentException();
        this.type = type;
        this.duration = duration;
    }

    @Override
    public final DateTimeFieldType getType()
    {
        return type;
    }

    @Override
    public final String getName()
    {
        return type.name;
    }

    @Override
    public final boolean isSupported()
    {
        return false;
    }

    @Override
    public final int get(long instant)
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public final String getAsText(long instant, Locale locale)
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public final String getAsIntText(int fieldValue, Locale locale)
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public final String getAsShortText(long instant, Locale locale)
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public final String getAsShortIntText(int fieldValue, Locale locale)
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    /**
     * Adding needs no field value, so it is the one arithmetic path that works, handed straight to
     * the duration field.
     */
    @Override
    public final long add(long instant, int value)
    {
        return duration.add(instant, value);
    }

    @Override
    public final long add(long instant, long value)
    {
        return duration.add(instant, value);
    }

    @Override
    public final long set(long instant, int value)
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public final long set(long instant, String text, Locale locale)
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public final DurationField getDurationField()
    {
        return duration;
    }

    /**
     * An unsupported field has no range or leap duration, so callers get null here rather than an
     * exception.
     */
    @Override
    public final DurationField getRangeDurationField()
    {
        return null;
    }

    @Override
    public final boolean isLeap(long instant)
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public final DurationField getLeapDurationField()
    {
        return null;
    }

    @Override
    public final int getMinimumValue()
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public final int getMaximumValue()
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public final int getMaximumValue(long instant)
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public final int getMaximumTextLength(Locale locale)
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public final long roundFloor(long instant)
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public final long roundCeiling(long instant)
    {
        throw new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public final String toString()
    {
        return "UnsupportedDateTimeField";
    }

    /**
     * Swaps a deserialized object for the cached instance with the same type and duration,
     * creating and caching one if none matches.
     */
    private Object readResolve()
    {
        return getInstance(type, duration);
    }

}
