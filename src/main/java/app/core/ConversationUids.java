/*
 * A history-request payload that pairs one conversation uuid with an array of uids.
 */
package app.core;

public class ConversationUids extends HistoryRequest.Payload {
	public String[] mUids;
	public String mUuid;

	public ConversationUids() {

	}


	public ConversationUids(String uuid, String[] uids) {
		this.mUuid = uuid;
		this.mUids = uids;
	}
}
