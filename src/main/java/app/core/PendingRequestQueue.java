/*
 * Queues requests that arrive before a model exists and merges their saved state into one Bundle.
 * Each enqueue passes a QueueHost bound to this queue to the subclass's attach. Once model is set,
 * new requests are cancelled at once instead of being queued.
 */
package app.core;

import android.os.Bundle;

import java.util.LinkedList;

public abstract class PendingRequestQueue<T extends QueueModel> {
    public T model;
    public LinkedList<PendingRequest> pendingRequests;
    public Bundle savedState;
    private final QueueHost host = new QueueHost(this);

    public interface PendingRequest {
        int getRequestCode();

        void cancel();
    }

    public abstract void attach(QueueHost host);

    public final void enqueue(Bundle bundle, PendingRequest pendingRequest) {
        if (this.model != null) {
            pendingRequest.cancel();
            return;
        }
        if (this.pendingRequests == null) {
            this.pendingRequests = new LinkedList<>();
        }
        this.pendingRequests.add(pendingRequest);
        if (bundle != null) {
            if (this.savedState == null) {
                // The first bundle is cloned so later putAll merges leave the caller's copy
                // untouched; later keys overwrite earlier ones.
                this.savedState = (Bundle) bundle.clone();
            } else {
                this.savedState.putAll(bundle);
            }
        }
        attach(this.host);
    }

    /**
     * Removes requests from the tail while their code is at least minRequestCode and stops at the
     * first lower one, so matching entries further back are kept. pendingRequests must exist,
     * which means at least one request has been queued.
     */
    public final void removeRequestsFrom(int minRequestCode) {
        while (!this.pendingRequests.isEmpty() && this.pendingRequests.getLast().getRequestCode() >= minRequestCode) {
            this.pendingRequests.removeLast();
        }
    }
}
