package app.core;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A request/reply message: the reply carries the request's id, a type of "result" or "error" and
 * a payload of the same kind. The payload's type id goes in "kind", since "type" is taken.
 */
public class HistoryRequest extends TypedMessage {

    private static final Map<String, PayloadListener> sListeners = new ConcurrentHashMap<>();

    private Payload mPayload;
    private PayloadListener mResultListener;

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
    public Payload getPayload() {
        return mPayload;
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
    public void setPayload(Payload payload) {
        mPayload = payload;
    }

    public void setResultListener(PayloadListener listener) {
        mResultListener = listener;
    }

    /**
     * Called before sending: remembers the listener under this id, for the reply.
     */
    public void prepare() {
        if (mResultListener != null) {
            sListeners.put(getId(), mResultListener);
        }
    }

    @Override
    public void handle() {
        PayloadListener listener = sListeners.remove(getId());
        if (listener != null) {
            listener.onResult(this);
        }
    }

    public static void registerTypes() {
        MainApplication.getMapper().registerSubtypes(PageCache.class, ReadTimestamp.class, Reward.class, EmptyMessage.class,
                ConversationRemoveRequest.class, ConversationUids.class, UserContactsHolder.class, UserModelBase.class,
                UserRecord.class, UserUpdate.class, RegisterPayload.class, ConversationListPayload.class, UserSearch.class,
                GroupChatEvent.class);
    }

    public interface PayloadListener {
        void onResult(BaseMessage message);
    }

    public abstract static class Payload {
        protected int mCode;

        public int getCode() {
            return mCode;
        }

        public void setCode(int code) {
            mCode = code;
        }
    }
}
