package app.core;

/**
 * Callback interfaces for start and stop notifications and for service events.
 */
public interface Listeners {
    public interface StateListener {
        void onStart2();
        void onStop2();
    }


    public interface OnEventListener {
        void onEvent(ServiceEvent event);
    }
}
