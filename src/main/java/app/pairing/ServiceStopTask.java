/*
 * Runs one of two session jobs chosen by the action code. Code 0 stops the session: it cancels the
 * poll future without interrupting it, calls transport.stop and drops every pending request. Any
 * other code runs one event poll.
 */
package app.pairing;

import java.util.concurrent.Future;


public final class ServiceStopTask implements Runnable {
    public final int action;
    public final ClientSession session;

    @Override
    public final void run() {
        int action = this.action;
        ClientSession session = this.session;
        switch (action) {
            case 0: {
                Future future = session.pollFuture;
                if (future != null) {
                    future.cancel(false);
                }
                ClientSession.callWithoutArgs(session, "transport.stop");
                session.pending.clear();
                return;
            }
            default:
                ClientSession.pollEvents(session);
                return;
        }
    }

    public ServiceStopTask(ClientSession session, int action) {
        this.action = action;
        this.session = session;
    }
}
