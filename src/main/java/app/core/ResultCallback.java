/*
 * Callback that receives a single result: a url and a key.
 */
package app.core;

public interface ResultCallback
{
	public abstract void onResult(String url, String key);
}
