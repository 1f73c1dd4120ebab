// Stand-in for the Google Play services panel that IntentLaunchClickListener's fix button belongs to; nothing reads
// it, so it is only a type.
package app.core;

public final class ufe97 {
    public static final class if_ {
    }
}
