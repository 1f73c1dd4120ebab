package app.core;

/**
 * Implemented by objects that report whether they are currently checked.
 */
public interface Checkable {
	public boolean isChecked();
}
