package app.core;

import java.io.IOException;

/**
 * Closes the connection: a close frame, then the socket; the reader then reports the disconnect.
 */
final class WebSocketClient$2 implements Runnable {
    private final WebSocketClient client;

    WebSocketClient$2(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        try {
            java.net.Socket socket = client.connection;
            socket.getOutputStream().write(client.framer.frame(new byte[]{0x03, (byte) 0xe8}, 8));
            socket.getOutputStream().flush();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
