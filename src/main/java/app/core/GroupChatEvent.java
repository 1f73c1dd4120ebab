package app.core;

import android.text.TextUtils;

import com.alvatro.cyfr.models.Conversation;

/**
 * Payload of a group chat: its uuid, title and member uids. Sent to create a group ("set") or to
 * ask for its details ("get").
 */
public class GroupChatEvent extends HistoryRequest.Payload {
    private String mUuid;
    private String mTitle;
    private String[] mMembers;

    public GroupChatEvent() {
    }

    public GroupChatEvent(String uuid, String title, String[] members) {
        mUuid = uuid;
        mTitle = title;
        mMembers = members;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String[] getMembers() {
        return mMembers;
    }

    public void setMembers(String[] members) {
        mMembers = members;
    }

    /**
     * Posted when the server has answered with a group's details.
     */
    public static final class Info {
        private final String mUuid;
        private final String mTitle;
        private final String[] mMembers;

        public Info(String uuid, String title, String[] members) {
            mUuid = uuid;
            mTitle = title;
            mMembers = members;
        }

        public String getUuid() {
            return mUuid;
        }

        public String getTitle() {
            return mTitle;
        }

        public String[] getMembers() {
            return mMembers;
        }
    }

    /**
     * Stores the group's title and members on its conversation row and posts Info. Error replies
     * and other payloads are ignored.
     */
    public static final class ResultListener implements HistoryRequest.PayloadListener {
        @Override
        public void onResult(BaseMessage message) {
            HistoryRequest reply = (HistoryRequest) message;
            if ("error".equals(reply.getType()) || !(reply.getPayload() instanceof GroupChatEvent)) {
                return;
            }
            GroupChatEvent group = (GroupChatEvent) reply.getPayload();
            String[] members = group.getMembers() != null ? group.getMembers() : new String[0];
            Conversation.updateInfo(group.getUuid(), group.getTitle(), TextUtils.join(", ", members));
            MainApplication.eventBus.post(new Info(group.getUuid(), group.getTitle(), members));
        }
    }
}
