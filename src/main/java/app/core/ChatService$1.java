package app.core;

import java.util.TimerTask;

/**
 * Idle-stop task created by scheduleIdleStop. It stops the service when it fires.
 */
final class ChatService$1 extends TimerTask {
    private ChatService service;

    ChatService$1(ChatService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.stopSelf();
    }
}
