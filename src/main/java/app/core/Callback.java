package app.core;

/**
 * Two lifecycle hooks, each taking no arguments and returning nothing.
 */
public interface Callback {

  void onStart();

  void onStop();

}
