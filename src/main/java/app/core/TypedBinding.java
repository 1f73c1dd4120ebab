/*
 * An Integer-typed column whose setValue does nothing; subclasses receive values through apply.
 */
package app.core;

public abstract class TypedBinding<T> extends TypedColumn {
    public TypedBinding(String name) {
        super(Integer.class, name);
    }

    @Override
    public final void setValue(Object instance, Object value) {

    }

    public abstract void apply(T instance, int value);
}
