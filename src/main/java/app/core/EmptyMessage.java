/*
 * A history-request payload with no fields, for requests that carry no data.
 */
package app.core;

public class EmptyMessage extends HistoryRequest.Payload {
	// Empty Constructor
	public EmptyMessage() {
	}
}
