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

        public Info(String uuid, String title) {
            mUuid = uuid;
            mTitle = title;
        }

        public String getUuid() {
            return mUuid;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * Stores a reply's group title and members on its conversation row. Error replies and other
     * payloads are ignored (null).
     */
    static GroupChatEvent store(BaseMessage message) {
        HistoryRequest reply = (HistoryRequest) message;
        if ("error".equals(reply.getType()) || !(reply.getPayload() instanceof GroupChatEvent)) {
            return null;
        }
        GroupChatEvent group = (GroupChatEvent) reply.getPayload();
        String[] members = group.getMembers() != null ? group.getMembers() : new String[0];
        Conversation.updateInfo(group.getUuid(), group.getTitle(), TextUtils.join(", ", members));
        return group;
    }

    /**
     * Stores the group (see store) and posts Info.
     */
    public static final class ResultListener implements HistoryRequest.PayloadListener {
        @Override
        public void onResult(BaseMessage message) {
            GroupChatEvent group = store(message);
            if (group != null) {
                MainApplication.eventBus.post(new Info(group.getUuid(), group.getTitle()));
            }
        }
    }
}
