/*
 * Column setter for Float columns: set unboxes the value, which must be a non-null Float, and
 * passes the float to setFloat.
 */
package app.core;

public abstract class FloatSetter<T> extends TypedColumn {

	public FloatSetter(String name) {
		super(Float.class, name);
	}

	public abstract void setFloat(T object, float value);

	@Override
	public final void set(Object object, Object value) {
		setFloat((T) object, ((Float) value).floatValue());
	}

}
