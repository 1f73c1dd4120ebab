// Stand-in for Google Play services' deferred lifecycle helper: lifecycle tasks wait in a queue until the map
// host exists, then run in order; later tasks run at once.
package app.core;

import android.support.v4.app.Fragment;

import java.util.LinkedList;

public final class DelegateLifecycle {
    public static final class Presenter implements OnDelegateCreatedListener<LifecycleDelegate> {
        public LifecycleDelegate host;
        private final Fragment fragment;
        private final LinkedList<LifecycleTasks.Task> queue = new LinkedList<LifecycleTasks.Task>();

        public Presenter(Fragment fragment) {
            this.fragment = fragment;
        }

        public void run(LifecycleTasks.Task task) {
            if (host != null) {
                task.run();
                return;
            }
            queue.add(task);
            if (fragment.getActivity() != null) {
                onDelegateCreated(new LifecycleDelegate(fragment, new MapHost(fragment.getActivity())));
            }
        }

        @Override
        public void onDelegateCreated(LifecycleDelegate delegate) {
            host = delegate;
            while (!queue.isEmpty()) {
                queue.removeFirst().run();
            }
        }
    }
}
