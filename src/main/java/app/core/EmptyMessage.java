package app.core;

/**
 * Payload with no fields, for messages that carry no content.
 */
public class EmptyMessage extends ContactsSync.ContactSyncListener {
	// Empty Constructor
	public EmptyMessage() {
	}
}
