/*
 * Long-running service that owns the chat WebSocket, a queue of outgoing chat messages and the
 * timers around them. Otto bus subscriptions turn app events into requests sent through send,
 * which serializes them to JSON, frames them and posts the write to the socket's handler. Nothing
 * is sent until a SuccessfulAuth event marks the connection connected and authenticated; that
 * event reloads unsent messages from the content provider and flushes them. After each send or
 * flush, scheduleIdleStop pings bound Messenger clients and, once no clients, queued messages or
 * uploads remain, stops the service five seconds later. Failed connects schedule a retry, and a
 * connectivity receiver reconnects when the network returns while the retry timer is active.
 */
package app.core;

import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.connection.GcmBroadcastReceiver;
import com.alvatro.cyfr.models.DictionaryItem;
import com.alvatro.cyfr.models.User;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class ChatService extends Service {
    /**
     * Acts only on connectivity changes that report a network, and only while the retry timer is
     * active; a failed connect schedules another retry instead of propagating.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            Bundle extras = intent.getExtras();
            if (s.equals(ConnectivityManager.CONNECTIVITY_ACTION) && !extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY) && getRetryTimer(ChatService.this).active) {
                try {
                    ChatService.this.socket.connect();
                    // This flush does nothing until loggedIn has set a connected state, because
                    // flushPending returns early when disconnected.
                    ChatService.this.flushPending();
                } catch(Exception e) {
                    e.printStackTrace();
                    ChatService.this.retryTimer.scheduleRetry(new RetryTimer.ServiceRetryTask(ChatService.this));
                }
            }
        }
    };

    private final LocalBinder binder;
    private ConnectionState connectionState;
    /**
     * Compared in onMessage: while a client is bound, incoming messages for this chat raise no
     * notification.
     */
    public String activeChat;
    WebSocketClient socket;
    /**
     * Bound client Messengers; scheduleIdleStop removes any whose send throws RemoteException.
     */
    public ArrayList<Messenger> clients;
    private Timer idleTimer;
    private IdleStopTask idleTask;
    /**
     * Outgoing messages in send order; flushPending takes from the head and puts a failed message
     * back there.
     */
    public LinkedList<ChatMessage> pendingMessages;
    /**
     * Image uploads started by flushPending; while any remain, scheduleIdleStop does not arm the
     * stop timer.
     */
    private HashSet<AsyncTask> runningTasks;
    /**
     * True between onCreate and onDestroy; read through isRunning.
     */
    private boolean running;
    private WebSocketClient.WebSocketListener socketListener;
    /**
     * Cancelled in onDestroy when set.
     */
    public Timer heartbeatTimer;
    RetryTimer retryTimer;

    public ChatService()  {
        this.binder = new LocalBinder();
        this.clients = new ArrayList<>();
        this.idleTimer = new Timer();
        this.pendingMessages = new LinkedList<>();
        this.runningTasks = new HashSet<>();
        this.retryTimer = new RetryTimer();
        this.running = false;
        // Starts disconnected, so send throws and flushPending does nothing until loggedIn
        // replaces this state.
        this.connectionState = new ConnectionState(false, false);
        this.socketListener = new WebSocketClient.WebSocketListener(this);
    }

    public static boolean isRunning(ChatService serv) {
        return serv.running;
    }

    /**
     * Returns the state it stores, so a caller can assign it and pass it on in one expression.
     */
    public static ConnectionState setConnectionState(ChatService c, ConnectionState s) {
        c.connectionState = s;
        return s;
    }

    public static void startRetry(ChatService serv) {
        serv.retryTimer.scheduleRetry(new RetryTimer.ServiceRetryTask(serv));
    }

    public static RetryTimer getRetryTimer(ChatService serv) {
        return serv.retryTimer;
    }

    public static ConnectionState getConnectionState(ChatService serv) {
        return serv.connectionState;
    }

    /**
     * Each call first sends a what=0 message to every client and drops those whose send throws,
     * then keeps the service alive or arms the stop timer. Queued messages trigger a flush from
     * here, and send and flushPending both call back into this method. A flush therefore moves
     * through the queue by reentry on the same thread, which works because Java monitors are
     * reentrant.
     */
    public final synchronized void scheduleIdleStop() {
        Iterator<Messenger> iter = this.clients.iterator();
        while(iter.hasNext()) {
            try {
                iter.next().send(Message.obtain(null, 0));
            }
            catch(RemoteException ex) {
                iter.remove();
            }
        }

        // Any client, queued message or running upload keeps the service alive and cancels a stop
        // already scheduled.
        if(this.clients.size() != 0 || this.pendingMessages.size() != 0 || this.runningTasks.size() != 0) {
            if(this.idleTask != null) {
                this.idleTask.cancel();
            }

            if(this.pendingMessages.size() > 0) {
                this.flushPending();
            }

            return;
        }

        // nothing left to do: stop the service after 5 seconds
        if(this.idleTask != null) {
            this.idleTask.cancel();
        }

        // A fresh task each time, since a TimerTask that was scheduled or cancelled cannot be
        // scheduled again.
        this.idleTask = new IdleStopTask(this);
        this.idleTimer.schedule(this.idleTask, 5000L);
    }

    /**
     * Throws unless the current state is connected, so callers that swallow the exception lose the
     * message; it is not queued. The write runs later on the socket's handler, so a normal return
     * does not mean the frame went out.
     */
    public final void send(BaseMessage message) throws Exception {
        if(!this.lastConnectionEvent().connected) {
            throw new RuntimeException("Not connected");
        }

        // prepare runs before serialization, so any change it makes is in the JSON.
        if((message instanceof HistoryRequest)) {
            ((HistoryRequest)message).prepare();
        }

        WebSocketClient client = this.socket;
        String json = MainApplication.getMapper().writeValueAsString(message);
        byte[] frame = client.framer.frame(json, 1);
        client.handler.post(new WebSocketClient.WriteTask(client, frame));
        this.scheduleIdleStop();
    }

    @Override
    public void onCreate() {
        // The socket is created before the receiver is registered and before connecting, since the
        // receiver and onDestroy both use it.
        this.socket = new WebSocketClient(URI.create(this.getString(R.string.ws_url)), this.socketListener, null);
        this.running = true;
        MainApplication.eventBus.register(this);
        if(this.idleTask != null) {
            this.idleTask.cancel();
        }
        this.registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        try {
            this.socket.connect();
            this.flushPending();
        }
        catch(Exception e) {
            e.printStackTrace();
            // A failed first connect leaves recovery to the retry timer; the service still starts.
            this.retryTimer.scheduleRetry(new RetryTimer.ServiceRetryTask(this));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so isRunning reports false during teardown.
        this.running = false;
        this.unregisterReceiver(this.connectivityReceiver);
        WebSocketClient client = this.socket;
        // Close is posted only when a connection exists, and it runs later on the socket's
        // handler.
        if(client.connection != null) {
            client.handler.post(new WebSocketClient.CloseTask(client));
        }
        RetryTimer timer = this.retryTimer;
        // Marking the retry timer inactive and cancelling its pending task keeps a retry from
        // reconnecting after destruction.
        timer.active = false;
        if(timer.task != null) {
            timer.task.cancel();
        }
        timer.purge();
        if(this.heartbeatTimer != null) {
            this.heartbeatTimer.cancel();
        }
        try {
            // Unregister failures are ignored so the rest of teardown is not interrupted.
            MainApplication.eventBus.unregister(this);
        }
        catch(Exception ignore) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    private synchronized void clearPending() {
        this.pendingMessages.clear();
    }

    public final synchronized void enqueue(ChatMessage m) {
        this.pendingMessages.addLast(m);
    }

    /**
     * Sends queued messages until the queue is empty or a send fails. It returns at once when
     * disconnected and leaves the queue intact. Messages go oldest first. On failure, the message
     * goes back on the head, so it is the next one removed. Its error state is recorded and it
     * returns at once, so scheduleIdleStop does not flush the same message again.
     */
    public final synchronized void flushPending() {
        if(!this.lastConnectionEvent().connected) {
            return;
        }

        while(this.pendingMessages.size() > 0) {
            ChatMessage msg = pendingMessages.removeFirst();
            msg.repair();
            // Status 0 is sent directly; any other status first goes through an asynchronous image
            // upload, whose result is queued and flushed later.
            if(msg.getStatus() == 0) {
                try {
                    this.send(msg);
                    // Success clears the stored error state for the message's local id before
                    // handle runs.
                    ChatMessage.setErrorStateForID(msg.getLocalId(), 0);
                    msg.handle();
                    // After a successful send, card payloads are also passed to
                    // DictionaryItem.updateUsage.
                    if(msg.getPayload() instanceof Card) {
                        DictionaryItem.updateUsage((Card) msg.getPayload());
                    }
                }
                catch(Exception ex) {
                    this.pendingMessages.addFirst(msg);
                    ChatMessage.setErrorStateForID(msg.getLocalId(), MessageStatus.toOffline(msg.getStatus()));
                    return;
                }
            }
            else {
                // The upload is tracked in runningTasks from onPreExecute until it finishes, so
                // the service is not stopped meanwhile. A non-null result is appended to the
                // queue, and the scheduleIdleStop call that follows flushes it.
                final ChatService self = this;
                new ChatImageUploader() {
                    @Override
                    public final void onPreExecute() {
                        self.runningTasks.add(this);
                    }

                    @Override
                    public final void onUploadFinished(ChatMessage uploaded) {
                        super.onUploadFinished(uploaded);
                        self.runningTasks.remove(this);
                        if(uploaded != null) {
                            self.enqueue(uploaded);
                        }

                        self.scheduleIdleStop();
                    }

                    @Override
                    public final void onPostExecute(ChatMessage result) {
                        this.onUploadFinished(result);
                    }
                }.execute(new ChatMessage[] { msg });
            }
        }

        // Reached once the loop ends; checks again whether the service may stop.
        this.scheduleIdleStop();
    }

    /**
     * Otto calls this producer when a subscriber registers and hands it the current connection
     * state.
     */
    @MethodAnnotation
    @Produce
    public ConnectionState lastConnectionEvent() {
        return this.connectionState;
    }

    /**
     * Only messages whose sender is not the current user can raise a notification.
     */
    @Subscribe
    public void onMessage(ChatMessage message) {
        String chatId = null;
        Card card = (Card)message.getPayload();
        if(!message.getFrom().equals(User.getUsername())) {
            // Group messages map to their recipient id, direct messages to their sender; for
            // example, a group card sent to chat id g1 gives chatId g1 whoever sent it.
            if(card.isGroup()) {
                chatId = message.getTo();
            }
            else {
                chatId = message.getFrom();
            }

            // A notification appears when no client is bound or when the message belongs to a chat
            // other than activeChat.
            if(this.clients.size() == 0 || !chatId.equals(this.activeChat)) {
                Intent intent = new Intent();
                intent.putExtra("uid", chatId);
                intent.putExtra("timestamp", message.getTimestamp());
                intent.putExtra("type", card.isGroup() ? "groupchat" : "chat");
                String msg = card.getMessage(Card.Side.FRONT);
                // Timer cards show the timer_msg text and no image; other cards use their front
                // text and the first front image attachment, if any.
                if(!card.hasTimer()) {
                    Card.Attachment[] ats = card.getAttachments(Card.Side.FRONT);
                    for(int i = 0; i < ats.length; ++i) {
                        if(ats[i].isImage()) {
                            intent.putExtra("image_url", ats[i].uri);
                            break;
                        }
                    }
                }
                else {
                    msg = MainApplication.getInstance().getString(R.string.timer_msg);
                }

                intent.putExtra("message", msg);
                GcmBroadcastReceiver.showNotification(this, intent);
            }
        }
    }

    @Subscribe
    public void reward(Reward reward) {
        // Send failures, including not being connected, are swallowed, so the reward request is
        // lost, not retried.
        HistoryRequest req = new HistoryRequest();
        req.setFrom(User.getUsername());
        req.setType("set");
        req.setPayload(reward);
        try {
            this.send(req);
        }
        catch(Exception ignore) {
        }
    }

    @Subscribe
    public void onRegister(AccountEvents.RegisterRequest request) {
        HistoryRequest req = new HistoryRequest();
        req.setFrom(User.getUsername());
        req.setType("set");
        req.setPayload(new RegisterPayload(request.registrationId));
        req.setResultListener(new AccountEvents.RegisterResultListener(request.registrationId));
        try {
            // As with reward, a failed send drops the registration request without retry.
            this.send(req);
        }
        catch(Exception ignore) {
        }
    }

    /**
     * Sends any HistoryRequest posted on the bus; errors are dropped.
     */
    @Subscribe
    public void fireIQ(HistoryRequest iq) {
        try {
            this.send(iq);
        }
        catch(Exception ignore) {
        }
    }

    @Subscribe
    public void loggedIn(User.SuccessfulAuth auth) {
        // Authentication marks the socket as connected and authenticated, which unblocks send and
        // flushPending.
        this.connectionState = new ConnectionState(true, true);
        MainApplication.eventBus.post(this.connectionState);
        // The queue is cleared and then rebuilt from the stored rows, oldest first.
        this.clearPending();
        // Selects this user's messages with a negative status, ordered by timestamp ascending so
        // they queue in send order.
        Cursor c = MainApplication.getInstance().getContentResolver().query(ChatMessage.CONTENT_URI, ChatMessage.ALL, "chatfrom=? AND status < ?", new String[] { User.getUsername(), String.valueOf(0) }, "timestamp ASC");
        while(c.moveToNext()) {
            try {
                ChatMessage msg = MainApplication.getMapper().readValue(c.getString(c.getColumnIndex("payload")), ChatMessage.class);
                msg.setLocalId(c.getInt(c.getColumnIndex("_id")));
                // A stored status of -2 becomes 1, which sends the message through the image
                // upload in flushPending; any other negative status becomes 0 for a direct send.
                msg.setStatus(c.getInt(c.getColumnIndex("status")) == -2 ? 1 : 0);
                this.pendingMessages.addLast(msg);
            }
            catch(Exception e) {
                // A row that fails to parse is skipped; the remaining rows still load.
                e.printStackTrace();
            }
        }

        this.flushPending();
    }

    /**
     * Sends the login payload as a set request from the given username; a failed send is dropped.
     */
    @Subscribe
    public void loggedIn(AccountEvents.LoginRequest l) {
        HistoryRequest req = new HistoryRequest();
        req.setFrom(l.username);
        req.setType("set");
        req.setPayload(l.payload);
        try {
            this.send(req);
        }
        catch(Exception ignore) {
        }
    }

    @Subscribe
    public void handleHistoryRequest(PageCache cache) {
        // Errors are printed and the history request is not retried.
        try {
            this.send(ChatMessage.fetchHistory(cache));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted on the bus as the current state; loggedIn installs a new instance instead of changing
     * flags on the old one.
     */
    public static final class ConnectionState {
        public boolean authenticated;
        public boolean connected;

        public ConnectionState(boolean connected, boolean authenticated) {
            super();
            this.connected = connected;
            this.authenticated = authenticated;
        }
    }

    /**
     * Runs on the idle timer's thread and asks the service to stop itself.
     */
    static final class IdleStopTask extends TimerTask {
        private ChatService service;

        IdleStopTask(ChatService service) {
            super();
            this.service = service;
        }

        @Override
        public final void run() {
            this.service.stopSelf();
        }
    }

    /**
     * The heartbeat the socket listener schedules on connect. It sends a "set" request with an empty
     * payload; any error is printed and dropped.
     */
    public static final class HeartbeatTask extends TimerTask {
        private ChatService service;

        public HeartbeatTask(ChatService service) {
            super();
            this.service = service;
        }

        /**
         * Writes straight to the socket, bypassing send, so it neither checks the connection state
         * nor affects the idle timer.
         */
        @Override
        public final void run() {
            HistoryRequest req = new HistoryRequest();
            req.setType("set");
            req.setPayload(new EmptyMessage());
            try {
                WebSocketClient client = this.service.socket;
                String json = MainApplication.getMapper().writeValueAsString(req);
                byte[] frame = client.framer.frame(json, 1);
                client.handler.post(new WebSocketClient.WriteTask(client, frame));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binding returns this binder; it gives the service to clients in this process.
     */
    public final class LocalBinder extends Binder {
        public ChatService getService() {
            return ChatService.this;
        }
    }

}
