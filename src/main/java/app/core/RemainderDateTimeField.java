package app.core;

/**
 * A field whose value is a remainder of another.
 */
public abstract class RemainderDateTimeField extends DateTimeField {
}
