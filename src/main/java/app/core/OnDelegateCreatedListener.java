package app.core;

/**
 * Told once the lifecycle delegate the deferred tasks wait for exists.
 */
public interface OnDelegateCreatedListener<T extends LifecycleDelegate> {
    void onDelegateCreated(T delegate);
}
