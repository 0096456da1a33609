package app.pairing;

import com.selvivia.src.R;

import util.Notifier;

/**
 * Posted by SessionRequestAction when sending a request throws. It shows the control_failed toast
 * with the request type and passes false to the callback, if any.
 */
public final class ControlFailedAction extends u4.j_2 implements t4.a_2 {
    public final ClientSession session;
    public final String type;
    public final t4.l_2<Boolean, j4.e_2> callback;

    @Override
    public final Object b() {
        Notifier.showToast(R.string.control_failed, type);
        t4.l_2<Boolean, j4.e_2> callback = this.callback;
        if (callback != null) {
            callback.a(Boolean.FALSE);
        }
        return j4.e_2.a;
    }

    public ControlFailedAction(ClientSession session, String type, t4.l_2<? super Boolean, j4.e_2> callback) {
        super(0);
        this.session = session;
        this.type = type;
        this.callback = (t4.l_2<Boolean, j4.e_2>) callback;
    }
}
