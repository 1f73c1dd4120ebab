// Stand-in for Google Play services' dynamic ObjectWrapper: wraps an object and gives it back.
package app.core;

public final class Wrapper extends ObjectWrapper.ObjectWrapperStub {
    private final Object value;

    private Wrapper(Object value) {
        this.value = value;
    }

    public static ObjectWrapper wrap(Object value) {
        return new Wrapper(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T unwrap(ObjectWrapper wrapper) {
        return (T) ((Wrapper) wrapper).value;
    }
}
