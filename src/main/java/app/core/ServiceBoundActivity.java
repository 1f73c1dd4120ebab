/*
 * Base activity that starts and binds ChatService while it is visible. It binds in onStart and
 * unbinds in onStop. Once connected, it adds its Messenger to the service's clients and copies the
 * currently viewed chat into the service. The send helpers return quietly while unbound or not yet
 * connected. An analytics tracker is created in onCreate, and its worker is sent a stop message in
 * onDestroy.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.ActionBarActivity;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;

public abstract class ServiceBoundActivity extends ActionBarActivity {
    public static final String TAG = ServiceBoundActivity.class.getSimpleName();

    public ChatService mService;
    boolean mIsBound;

    final Messenger mMessenger = new Messenger(new IncomingHandler());
    String mViewing;

    private AnalyticsTracker mMixpanel;

    /**
     * Receives messages sent to mMessenger; what 0 is dropped and other codes go to the default
     * Handler behaviour.
     */
    final class IncomingHandler extends Handler {
        private ServiceBoundActivity owner;

        IncomingHandler() {
            super();
            this.owner = ServiceBoundActivity.this;
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    return;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((ChatService.LocalBinder) service).getService();
            mService.clients.add(mMessenger);
            mService.scheduleIdleStop();
            mService.activeChat = mViewing;
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMixpanel = AnalyticsTracker.create(MainApplication.getInstance(), getString(R.string
                .mixpanel));
    }

    @Override
    public void onStart() {
        super.onStart();
        this.doBindService();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.doUnbindService();
    }

    @Override
    public void onDestroy() {
        // Asks the tracker's worker to stop by posting MSG_STOP to its handler.
        super.onDestroy();
        TrackerWorker worker = mMixpanel.worker;
        Message msg = Message.obtain();
        msg.what = TrackerWorker.MSG_STOP;
        worker.handler.sendMessage(msg);
    }

    public void setViewing(String mViewing) {
        // Stored even while unbound, so onServiceConnected can apply it later.
        this.mViewing = mViewing;

        if (!mIsBound || mService == null) {
            return;
        }

        try {
            mService.activeChat = mViewing;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void send(BaseMessage msg) {
        if (!mIsBound || mService == null) {
            return;
        }

        try {
            mService.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when to is null. The message is marked 1 when the card needs uploading and 0
     * otherwise, and the status is mapped through MessageStatus.toOffline when the service's last
     * connection event was not connected. The message is then put at the front of the pending
     * queue and the queue is flushed.
     */
    public void sendMessage(String to, Card.Builder builder) {
        if (!mIsBound || mService == null) {
            return;
        }

        ChatService service = mService;
        if (to != null) {
            ChatMessage message = new ChatMessage();
            message.setFrom(User.getUsername());
            message.setTo(to);
            message.setPayload(builder.build());
            int status;
            if (builder.needsUploaded()) {
                status = 1;
            } else {
                status = 0;
            }
            message.setStatus(status);
            // Without a live connection the status is adjusted before queueing
            if (!service.lastConnectionEvent().connected) {
                message.setStatus(MessageStatus.toOffline(status));
            }
            message.handle();
            service.pendingMessages.addFirst(message);
            service.flushPending();
        }
    }

    /**
     * Sends directly with no status set; any failure from the service is swallowed.
     */
    public void sendAndIgnore(String to, Card payload) {
        if (!mIsBound || mService == null) {
            return;
        }

        ChatService service = mService;
        ChatMessage message = new ChatMessage();
        message.setFrom(User.getUsername());
        message.setTo(to);
        message.setPayload(payload);
        try {
            service.send(message);
        } catch (Exception e) {
            return;
        }
    }

    public AnalyticsTracker getMixPanel() {
        return mMixpanel;
    }

    void doBindService() {
        // Starting the service as well as binding keeps it running after the last client unbinds.
        startService(new Intent(this, ChatService.class));
        bindService(new Intent(this, ChatService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set before the connection callback arrives, so mService can still be null while mIsBound
        // is true; every caller checks both.
        mIsBound = true;
    }

    void doUnbindService() {
        // The guard avoids calling unbindService when nothing is bound, which Android rejects with
        // an exception.
        if (mIsBound) {
            if (mService != null) {
                // The messenger is removed while the service is still reachable, before unbinding.
                mService.clients.remove(mMessenger);
                mService.scheduleIdleStop();
            }
            unbindService(this.mConnection);
            mIsBound = false;
        }
    }
}
