/*
 * A daemon timer that keeps one retry at a time: each new task cancels the last and runs after
 * five seconds. ServiceRetryTask reconnects and flushes the chat service, and schedules another
 * attempt through ChatService.startRetry when that fails.
 */
package app.core;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Schedules one reconnect attempt at a time while active.
 */
public class RetryTimer extends Timer {
    public boolean active = true;
    public TimerTask task;

    public RetryTimer() {
        // true makes the timer thread a daemon, so it does not keep the process alive.
        super(true);
    }

    public synchronized void scheduleRetry(TimerTask retry) {
        if (active) {
            if (task != null) {
                task.cancel();
            }
            task = retry;
            schedule(retry, 5000L);
        }
    }

    public static class ServiceRetryTask extends TimerTask {
        private final ChatService service;

        public ServiceRetryTask(ChatService service) {
            this.service = service;
        }

        @Override
        public void run() {
            if (ChatService.isRunning(service)) {
                try {
                    service.socket.connect();
                    service.flushPending();
                } catch (Exception e) {
                    e.printStackTrace();
                    ChatService.startRetry(service);
                }
            }
        }
    }
}
