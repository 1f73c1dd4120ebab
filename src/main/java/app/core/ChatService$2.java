package app.core;

import java.util.TimerTask;

/**
 * The heartbeat the socket listener schedules on connect. It sends a "set" request with an empty
 * payload; any error is printed and dropped.
 */
public final class ChatService$2 extends TimerTask {
    private ChatService service;

    public ChatService$2(ChatService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        HistoryRequest req = new HistoryRequest();
        req.setType("set");
        req.setPayload(new EmptyMessage());
        try {
            WebSocketClient client = this.service.socket;
            String json = MainApplication.getMapper().writeValueAsString(req);
            byte[] frame = client.framer.frame(json, 1);
            client.handler.post(new WebSocketClient$3(client, frame));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
