// Stand-in for Google Play services' deferred-lifecycle task type (tasks 0..3 are MapViewCommand,
// MapCreateCommand, MapCreateViewCommand and DatePickerUtils).
package app.core;

public interface LifecycleTasks {
    interface Task {
        int getType();

        void run();
    }
}
