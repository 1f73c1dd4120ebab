/*
 * Wraps another supported DateTimeField and forwards value access, duration fields, limits and
 * remainder to it, while the type passed to the superclass gives this field its own identity.
 * Subclasses can override single methods to change behaviour and still delegate the rest.
 */
package app.core;

public abstract class DelegatedDateTimeField extends BaseDateTimeField {
    public final DateTimeField field;

    public DelegatedDateTimeField(DateTimeField field, DateTimeFieldType type) {
        super(type);

        // A null or unsupported field is rejected at construction, so every delegating method can
        // rely on field.
        if (field == null) {
            throw new IllegalArgumentException("The field must not be null");
        }

        if (!field.isSupported()) {
            throw new IllegalArgumentException("The field must be supported");
        }

        this.field = field;
    }

    @Override
    public int get(long instant) {
        return field.get(instant);
    }

    @Override
    public long set(long instant, int value) {
        return field.set(instant, value);
    }

    @Override
    public DurationField getDurationField() {
        return field.getDurationField();
    }

    @Override
    public DurationField getRangeDurationField() {
        return field.getRangeDurationField();
    }

    @Override
    public int getMinimumValue() {
        return field.getMinimumValue();
    }

    @Override
    public int getMaximumValue() {
        return field.getMaximumValue();
    }

    @Override
    public long getRemainder(long instant) {
        return field.getRemainder(instant);
    }
}
