/*
 * A history-request payload that names one conversation by uuid, plus the reply handler that acts
 * on it. RemoveConversationCallback ignores replies whose payload is not this type. An "error"
 * reply posts a failed RemoveResult. Any other reply deletes the conversation locally and then
 * posts a successful RemoveResult on the application event bus.
 */
package app.core;

import com.alvatro.cyfr.models.Conversation;

public class ConversationRemoveRequest extends HistoryRequest.Payload {
	private String mUuid;

	public ConversationRemoveRequest() {
	}

	public ConversationRemoveRequest(String uuid) {
		this.mUuid = uuid;
	}

	public String getUuid() {
		return this.mUuid;
	}

	public void setUuid(String uuid) {
		this.mUuid = uuid;
	}


	public static final class RemoveResult {
		String mUuid;
		boolean mSuccess;

		public RemoveResult(String uuid, boolean success) {
			this.mUuid = uuid;
			this.mSuccess = success;
		}

		public final String getUuid() {
			return this.mUuid;
		}

		public final boolean succeeded() {
			return this.mSuccess;
		}
	}


	public static final class RemoveConversationCallback implements HistoryRequest.PayloadListener {
		private String mUuid;

		public RemoveConversationCallback(String uuid) {
			this.mUuid = uuid;
		}

		@Override
		public final void onResult(BaseMessage baseMessage) {
			HistoryRequest reply = (HistoryRequest) baseMessage;
			if (!(reply.getPayload() instanceof ConversationRemoveRequest)) {
				return;
			}
			if (reply.getType().equals("error")) {
				MainApplication.eventBus.post(new RemoveResult(this.mUuid, false));
				return;
			}
			// Deletion comes before the success event, so subscribers already see the conversation
			// removed; nothing is deleted on the error path.
			Conversation.remove(this.mUuid);
			try {
				MainApplication.eventBus.post(new RemoveResult(this.mUuid, true));
				return;
			} catch (Exception ignore) {
			}
		}
	}
}
