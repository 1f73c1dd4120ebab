package app.core;

/**
 * Implemented by fragments that handle the back key themselves; true means the press was consumed.
 */
public interface BackPressHandler {
	public boolean onBackPressed();
}
