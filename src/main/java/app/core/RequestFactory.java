package app.core;

import com.alvatro.cyfr.models.User;

/**
 * Builds the request for a group chat's details. The reply's title and members are stored on the
 * group's conversation row; no GroupChatEvent.Info is posted, so an open contacts screen stays put.
 */
public final class RequestFactory {
    public static HistoryRequest requestFor(String uuid) {
        HistoryRequest request = new HistoryRequest();
        request.setFrom(User.getUsername());
        request.setType("get");
        request.setPayload(new GroupChatEvent(uuid, null, null));
        request.setResultListener(new HistoryRequest.PayloadListener() {
            @Override
            public void onResult(BaseMessage message) {
                GroupChatEvent.store(message);
            }
        });
        return request;
    }
}
