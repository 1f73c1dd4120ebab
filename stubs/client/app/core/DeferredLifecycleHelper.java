// Stand-in for the Google Play services deferred lifecycle helper whose "Play services unavailable" panel holds
// IntentLaunchClickListener's fix button; nothing reads it, so it is only a type.
package app.core;

public final class DeferredLifecycleHelper {
}
