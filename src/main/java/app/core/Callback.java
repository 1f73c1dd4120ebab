package app.core;

/**
 * Two lifecycle hooks, each taking no arguments and returning nothing: onStart on a successful
 * image load, onStop on a failed one.
 */
public interface Callback extends com.squareup.picasso.Callback {

  void onStart();

  void onStop();

  default void onSuccess() { onStart(); }

  default void onError() { onStop(); }

}
