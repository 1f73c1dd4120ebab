package app.core;

import java.io.OutputStream;

/**
 * Writes one frame to the connection; a failed write is reported to the listener.
 */
final class WebSocketClient$3 implements Runnable {
    private final WebSocketClient client;
    private final byte[] frame;

    WebSocketClient$3(WebSocketClient client, byte[] frame) {
        this.client = client;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            OutputStream out = client.connection.getOutputStream();
            out.write(frame);
            out.flush();
        } catch (Exception e) {
            client.listener.onError(e);
        }
    }
}
