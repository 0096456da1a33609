/*
 * Forwards a JSON offer from a cast service to the static listener. Every kind does the same
 * thing. The offer is dropped silently when the service is not running or no listener is set.
 */
package app.callbacks;

import com.selvivia.src.MediaCastService;

import org.json.JSONObject;

public final class OfferDispatchTask implements Runnable {
    public final int kind;
    public final MediaCastService service;
    public final JSONObject offer;
    public OfferDispatchTask(MediaCastService service, JSONObject offer, int kind) {
        this.kind = kind;
        this.service = service;
        this.offer = offer;
    }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                if (this.service.running) {
                    // The static listener is read once into a local variable, so the null check
                    // and the call use the same value even if it changes meanwhile.
                    MediaCastService.Listener listener = MediaCastService.listener;
                    if (listener != null) {
                        // The service's current peerId is sent with the offer.
                        listener.onOffer(this.service.peerId, this.offer);
                    }
                }
                break;
            }
            case 1: {
                if (this.service.running) {
                    MediaCastService.Listener listener = MediaCastService.listener;
                    if (listener != null) {
                        listener.onOffer(this.service.peerId, this.offer);
                    }
                }
                break;
            }
            default: {
                if (this.service.running) {
                    MediaCastService.Listener listener = MediaCastService.listener;
                    if (listener != null) {
                        listener.onOffer(this.service.peerId, this.offer);
                    }
                }
                break;
            }
        }
    }
}
