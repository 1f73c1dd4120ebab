package app.core;

/**
 * Callback receiving one result whose type extends ColorIds.
 */
public interface ResultCallback2<T extends ColorIds> {
    void onResult(T result);
}
