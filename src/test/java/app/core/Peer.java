package app.core;

import com.alvatro.cyfr.models.User;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A second device on the stub server: a plain WebSocket client that sends the app's own messages in
 * their wire form and keeps every frame it receives.
 */
public final class Peer extends WebSocketClient {

    public final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

    public Peer() throws Exception {
        super(URI.create("ws://127.0.0.1:8081/"));
        if (!connectBlocking(5, TimeUnit.SECONDS)) throw new AssertionError("stub server not reached");
    }

    public void send(BaseMessage message) throws Exception {
        send(MainApplication.getMapper().writeValueAsString(message));
    }

    /** The next frame holding the text, skipping others. */
    public String await(String text) throws Exception {
        while (true) {
            String frame = frames.poll(10, TimeUnit.SECONDS);
            if (frame == null) throw new AssertionError("no frame with " + text);
            if (frame.contains(text)) return frame;
        }
    }

    /** Registers a user on the server through the app's own registration request. */
    public static Peer register(String email, String password, String first, String last) throws Exception {
        Peer peer = new Peer();
        peer.send(User.register(email, new Contact.UserBuilder().first(first).last(last).password(password)
                .phone("5550100").build()));
        peer.await("\"result\"");
        return peer;
    }

    @Override public void onOpen(ServerHandshake handshake) {}
    @Override public void onMessage(String message) { frames.add(message); }
    @Override public void onClose(int code, String reason, boolean remote) {}
    @Override public void onError(Exception e) {}
}
