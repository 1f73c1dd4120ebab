package app.core;

/**
 * A named property of a given value type that can be set on an object.
 */
public abstract class TypedColumn {
    final Class type;
    final String name;

    public TypedColumn(Class type, String name) {
        this.type = type;
        this.name = name;
    }

    public abstract void set(Object object, Object value);

    public void setValue(Object object, Object value) {
        set(object, value);
    }
}
