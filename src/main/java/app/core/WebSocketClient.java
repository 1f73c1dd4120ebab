/*
 * connect starts a reader thread that opens a TCP or TLS socket, sends the HTTP upgrade, checks
 * for a 101 reply, and then decodes frames until a close frame or an error. Outgoing frames are
 * built by Framer and written by WriteTask or CloseTask, posted to the client's HandlerThread. The
 * volatile connection field links the two threads: it is set after the handshake and cleared on
 * close or failure. WebSocketListener turns these events into chat service state and sends each
 * text message to the main thread.
 */
package app.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.alvatro.cyfr.models.User;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Timer;

import javax.net.ssl.SSLSocketFactory;

/**
 * A small WebSocket client (RFC 6455) over a plain socket. Frames are written on the handler's
 * thread; a reader thread of its own hands the server's text messages to the listener.
 */
public class WebSocketClient {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final URI uri;
    final WebSocketListener listener;
    private final List<String> headers;
    public final Framer framer = new Framer();
    public final Handler handler;
    public volatile Socket connection;
    private Thread reader;

    public WebSocketClient(URI uri, WebSocketListener listener, List<String> headers) {
        this.uri = uri;
        this.listener = listener;
        this.headers = headers;
        HandlerThread thread = new HandlerThread("websocket");
        thread.start();
        // Tasks posted to handler run one at a time on this thread, in the order they were posted.
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * Opens the connection on a new reader thread, unless one is already running. Failures go to
     * the listener's onError.
     */
    public synchronized void connect() {
        // A second connect while the reader is alive is ignored. Once the reader has ended, a new
        // thread reconnects with a fresh socket.
        if (reader != null && reader.isAlive()) {
            return;
        }
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "websocket-reader");
        reader.start();
    }

    private void read() {
        Socket socket = null;
        try {
            boolean secure = "wss".equals(uri.getScheme());
            // -1 means the URI has no explicit port, so ws uses 80 and wss uses 443.
            int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);
            socket = secure ? SSLSocketFactory.getDefault().createSocket(uri.getHost(), port) : new Socket(uri.getHost(), port);
            // Sixteen random bytes, Base64-encoded, form the Sec-WebSocket-Key that the handshake
            // requires.
            byte[] keyBytes = new byte[16];
            RANDOM.nextBytes(keyBytes);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            // The Host header always includes the port, even the default one. Extra headers are
            // appended as given, so each must be a complete "Name: value" line without CRLF.
            StringBuilder request = new StringBuilder("GET " + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + " HTTP/1.1\r\n")
                    .append("Host: ").append(uri.getHost()).append(':').append(port).append("\r\n")
                    .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
                    .append("Sec-WebSocket-Key: ").append(Base64Util.encode(keyBytes)).append("\r\n")
                    .append("Sec-WebSocket-Version: 13\r\n");
            if (headers != null) {
                for (String header : headers) {
                    request.append(header).append("\r\n");
                }
            }
            OutputStream out = socket.getOutputStream();
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String status = readLine(in);
            // Any status other than 101 aborts, and the catch below closes the socket and reports
            // onError.
            if (status == null || !status.matches("HTTP/1\\.1 101( .*)?")) {
                throw new IOException("Upgrade refused: " + status);
            }
            String line;
            // Headers are discarded up to the blank line, so the frame loop starts at the first
            // frame byte.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                // response headers are not needed
            }
            // The field is set only once the handshake is done, and writers read the socket
            // through it.
            connection = socket;
            listener.onConnect();

            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int b0 = in.read();
                if (b0 == -1) {
                    throw new IOException("Connection closed");
                }
                int b1 = in.readUnsignedByte();
                // The low 7 bits hold the length. 126 means a 16-bit length follows and 127 a
                // 64-bit one; for example, bytes 0x7e 0x01 0x00 give 256.
                long length = b1 & 0x7f;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = null;
                // The high bit of the second byte says whether a mask key follows. The payload is
                // XORed with that key, cycling every 4 bytes.
                if ((b1 & 0x80) != 0) {
                    mask = new byte[4];
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                }
                int opcode = b0 & 0x0f;
                // Continuation (0) and text (1) frames fill one buffer, which is decoded as UTF-8
                // once a frame has FIN set. Opcodes not tested here, such as binary or pong, are
                // read and ignored.
                if (opcode == 1 || opcode == 0) {
                    message.write(payload);
                    if ((b0 & 0x80) != 0) {
                        listener.onMessage(new String(message.toByteArray(), StandardCharsets.UTF_8));
                        message.reset();
                    }
                } else if (opcode == 8) {
                    // The first two payload bytes are a big-endian close code, so 0x03 0xe8 gives
                    // 1000. A close frame with no code reports 0.
                    int code = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 0;
                    String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                    connection = null;
                    socket.close();
                    listener.onDisconnect(code, reason);
                    return;
                } else if (opcode == 9) {
                    // A ping (9) is answered with a pong (10) carrying the same payload, written
                    // on the handler thread.
                    handler.post(new WriteTask(this, framer.frame(payload, 10)));
                }
            }
        } catch (Exception e) {
            // Any failure, including a refused upgrade or the end of the stream, clears the
            // connection, closes the socket and reports through onError.
            connection = null;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
            }
            listener.onError(e);
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads bytes up to LF and drops every CR. It returns null if the stream ends before an
        // LF, even after partial text.
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                return null;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    /**
     * Builds client frames: final, masked, with the given opcode (1 text, 8 close, 10 pong).
     */
    public static class Framer {
        public byte[] frame(String data, int opcode) {
            return frame(data.getBytes(StandardCharsets.UTF_8), opcode);
        }

        public byte[] frame(byte[] data, int opcode) {
            // Fourteen bytes covers the largest header: 2 fixed bytes, 8 bytes of extended length
            // and 4 bytes of mask.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 14);
            out.write(0x80 | opcode);
            // Lengths under 126 fit the 7-bit field, lengths up to 65535 use 16 bits, and larger
            // ones use 64 bits, each with the mask bit set. A 300-byte payload gives 0xfe 0x01
            // 0x2c.
            if (data.length < 126) {
                out.write(0x80 | data.length);
            } else if (data.length < 65536) {
                out.write(0x80 | 126);
                out.write(data.length >> 8);
                out.write(data.length);
            } else {
                out.write(0x80 | 127);
                for (int shift = 56; shift >= 0; shift -= 8) {
                    // The length is written big-endian, and write keeps only the low byte of each
                    // shifted value.
                    out.write((int) ((long) data.length >> shift));
                }
            }
            byte[] mask = new byte[4];
            RANDOM.nextBytes(mask);
            out.write(mask, 0, 4);
            for (int i = 0; i < data.length; i++) {
                out.write(data[i] ^ mask[i % 4]);
            }
            return out.toByteArray();
        }
    }

    /**
     * Closes the connection: a close frame, then the socket; the reader then reports the disconnect.
     */
    static final class CloseTask implements Runnable {
        private final WebSocketClient client;

        CloseTask(WebSocketClient client) {
            this.client = client;
        }

        @Override
        public void run() {
            try {
                Socket socket = client.connection;
                // The payload is close code 1000 in two big-endian bytes. The socket is then
                // closed without waiting for the server's close reply.
                socket.getOutputStream().write(client.framer.frame(new byte[]{0x03, (byte) 0xe8}, 8));
                socket.getOutputStream().flush();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one frame to the connection; a failed write is reported to the listener.
     */
    static final class WriteTask implements Runnable {
        private final WebSocketClient client;
        private final byte[] frame;

        WriteTask(WebSocketClient client, byte[] frame) {
            this.client = client;
            this.frame = frame;
        }

        @Override
        public void run() {
            try {
                // connection is read when the task runs, not when it was queued. If it is null,
                // the exception is caught like a failed write and sent to onError.
                OutputStream out = client.connection.getOutputStream();
                out.write(frame);
                out.flush();
            } catch (Exception e) {
                client.listener.onError(e);
            }
        }
    }

    /**
     * The chat service's side of the socket: connection state, heartbeat, authentication, and
     * each message handled on the main thread.
     */
    public static class WebSocketListener {
        private final ChatService service;

        public WebSocketListener(ChatService service) {
            this.service = service;
        }

        public void onConnect() {
            // Marks the state as connected, then starts a daemon heartbeat every 30 seconds. If
            // credentials are stored, it sends the authentication message.
            MainApplication.eventBus.post(ChatService.setConnectionState(service, new ChatService.ConnectionState(true, false)));
            service.heartbeatTimer = new Timer(true);
            service.heartbeatTimer.schedule(new ChatService.HeartbeatTask(service), 30000L, 30000L);
            if (User.hasCreds()) {
                try {
                    service.send(User.getAuth());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void onMessage(final String json) {
            // Parsing and handle() run on the main looper in arrival order. A message that fails
            // to parse or handle is logged and skipped.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        MainApplication.getMapper().readValue(json, BaseMessage.class).handle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public void onDisconnect(int code, String reason) {
            MainApplication.eventBus.post(ChatService.setConnectionState(service, new ChatService.ConnectionState(false, false)));
            if (service.heartbeatTimer != null) {
                service.heartbeatTimer.cancel();
            }
            // Reconnection is scheduled only while the service is running and its retry timer is
            // active.
            if (ChatService.isRunning(service) && ChatService.getRetryTimer(service).active) {
                ChatService.startRetry(service);
            }
        }

        public void onError(Exception e) {
            // An error is handled as a disconnect with code 0, using the exception text as the
            // reason.
            onDisconnect(0, String.valueOf(e));
        }
    }
}
