package app.auth;

import android.net.Uri;

import io.antmedia.rtmp_client.RtmpClient;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import o1.d0_2;
import o1.h0_2;
import o1.i_2;
import o1.t_2;
import o1.v_2;

import app.async.d1_2;

import app.audio.m0_2;
import app.audio.x_2;

import x.h_2;
import x.j_2;
import x.k_2;

/**
 * kind records which constructor ran and so how value, owner and sink are read; methods that cast
 * them throw ClassCastException on a different kind.
 */
public class AuthContext implements x_2, r6.a_2 {
    public final int kind;
    public final Object value;
    public Object owner;
    public Object sink;

    public AuthContext() {
        kind = 3;
        value = new LinkedHashMap<>();
        owner = new LinkedHashSet();
        sink = new LinkedHashMap();
    }

    /**
     * A fresh input replaces sink on every call. If an extractor was already chosen, it is kept,
     * no sniffing runs, and i(output) is not called again.
     */
    public final void open(i_2 dataSource, Uri uri, Map headers, long position, long length, j_2 output) throws RtmpClient.a_2, InterruptedIOException, o1.c_2.a_2, d0_2.a_2, o1.f.a_2, h0_2.a_2, t_2.b_2, v_2, d1_2 {
        x.e_2 input = new x.e_2(dataSource, position, length);
        this.sink = input;
        if (owner != null) {
            return;
        }
        h_2[] facts = ((k_2) value).d(uri, headers);
        // A single candidate is taken without sniffing.
        if (facts.length == 1) {
            owner = facts[0];
        } else {
            // Try each extractor in turn until one recognizes the stream.
            for (h_2 ext : facts) {
                boolean sniffed;
                try {
                    sniffed = ext.c(input);
                } catch (EOFException e) {
                    sniffed = false;
                } catch (Throwable e) {
                    // Same position check and reset of f as after a failed sniff, done before the
                    // error propagates.
                    b.a_2.v(owner != null || input.d == position);
                    input.f = 0;
                    throw e;
                }
                if (sniffed) {
                    owner = ext;
                    input.f = 0;
                    break;
                }
                b.a_2.v(owner != null || input.d == position);
                input.f = 0;
            }
            // The message lists every candidate's simple class name, e.g. "A, B".
            if (owner == null) {
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < facts.length; i++) {
                    names.append(facts[i].getClass().getSimpleName());
                    if (i < facts.length - 1) {
                        names.append(", ");
                    }
                }
                throw new m0_2("None of the available extractors (" + names.toString() + ") could read the stream.");
            }
        }
        ((h_2) owner).i(output);
    }

    /**
     * Needs kind 4: owner must be a t6.c_2 and sink a Queue.
     */
    public final void enqueue(Object[] args) {
        Queue queue;
        s6.b_2 event = new s6.b_2();
        System.currentTimeMillis();
        event.a = (t6.c_2) owner;
        Thread.currentThread().getName();
        event.b = args;
        queue = (Queue) sink;
        queue.add(event);
    }

    /**
     * A trailing Throwable is dropped before enqueuing, e.g. ["a", ex] becomes ["a"]; a null array
     * throws NullPointerException.
     */
    public final void logArgs(Object[] args) {
        Throwable th;
        if (args.length != 0 && args[args.length - 1] instanceof Throwable) {
            th = (Throwable) args[args.length - 1];
        } else {
            th = null;
        }
        if (th != null) {
            if (args.length != 0) {
                Object[] trimmed = new Object[args.length - 1];
                if (args.length - 1 > 0) {
                    System.arraycopy(args, 0, trimmed, 0, args.length - 1);
                }
                enqueue(trimmed);
                return;
            }
            throw new IllegalStateException("non-sensical empty or null argument array");
        }
        enqueue(args);
    }

    @Override
    public String toString() {
        switch (kind) {
            case 0:
                // Shows user@domain only; the password is never included.
                return "AuthenticationContext[" + (String) this.value + "@" + (String) owner + "]";
            default:
                return super.toString();
        }
    }

    public AuthContext(j2.k_2 authProvider, x2.b_2 credentials, f3.a_2.c_2 authOptions) {
        kind = 2;
        this.value = authProvider;
        this.owner = credentials;
        this.sink = authOptions;
    }

    /**
     * The password is copied, so later changes to the caller's array do not reach this context.
     */
    public AuthContext(String user, char[] password, String domain) {
        this.kind = 0;
        this.value = user;
        this.sink = Arrays.copyOf(password, password.length);
        this.owner = domain;
    }

    /**
     * value takes logSource.b, which getName and getId return.
     */
    public AuthContext(t6.c_2 logSource, Queue queue) {
        kind = 4;
        this.owner = logSource;
        this.value = logSource.b;
        this.sink = queue;
    }

    public AuthContext(k_2 extractorsFactory) {
        kind = 1;
        this.value = extractorsFactory;
    }

    @Override
    public final void A(Object... args) {
        logArgs(args);
    }

    /**
     * Returns -1 until open has set an input.
     */
    public final long getPosition2() {
        x.i_2 input = (x.i_2) sink;
        if (input != null) {
            return input.getPosition();
        }
        return -1L;
    }

    public final String getId() {
        return (String) value;
    }

    /**
     * Needs kind 3, where value is a LinkedHashMap.
     */
    public final List getPeers() {
        return k4.k_2.p1(((LinkedHashMap) value).values());
    }

    /**
     * A Throwable second argument is left out of the event.
     */
    public final void logPair(Object arg0, Object arg1) {
        if (arg1 instanceof Throwable) {
            enqueue(new Object[]{arg0});
            return;
        }
        enqueue(new Object[]{arg0, arg1});
    }

    public final void logSingle(Object arg) {
        enqueue(new Object[]{arg});
    }

    public final void removePeer(String id) {
        ((LinkedHashMap) value).remove(id);
    }

    @Override
    public final void a(Object arg0, String s) {
        logSingle(arg0);
    }

    @Override
    public final void b(String s, Object... args) {
        logArgs(args);
    }

    /**
     * Every boolean query returns true whatever the kind.
     */
    @Override
    public final boolean c() {
        return true;
    }

    @Override
    public final void d(String s, Object arg1, Object arg2) {
        logPair(arg1, arg2);
    }

    /**
     * Message-only calls enqueue an event with null arguments; the text is not kept.
     */
    @Override
    public final void e(String s, Throwable th) {
        enqueue(null);
    }

    @Override
    public final boolean f() {
        return true;
    }

    @Override
    public final void g(Object... args) {
        logArgs(args);
    }

    @Override
    public final String getName() {
        return (String) value;
    }

    @Override
    public final void h(String s, Throwable th) {
        enqueue(null);
    }

    @Override
    public final void i(String s) {
        enqueue(null);
    }

    @Override
    public final void j(String s, Throwable th) {
        enqueue(null);
    }

    @Override
    public final void k(Object arg0, String s) {
        logSingle(arg0);
    }

    @Override
    public final void l(String s, Throwable th) {
        enqueue(null);
    }

    @Override
    public final void m(String s, Throwable th) {
        enqueue(null);
    }

    @Override
    public final void n(String s) {
        enqueue(null);
    }

    @Override
    public final void o(Object arg0, String s) {
        logSingle(arg0);
    }

    @Override
    public final boolean p() {
        return true;
    }

    @Override
    public final void q(Object arg0, String s) {
        logSingle(arg0);
    }

    @Override
    public final void r(Long l, IOException exception) {
        logPair(l, exception);
    }

    @Override
    public final void s(String s, Object arg1, Object arg2) {
        logPair(arg1, arg2);
    }

    @Override
    public final void t(Object arg0, String s) {
        logSingle(arg0);
    }

    @Override
    public final boolean u() {
        return true;
    }

    @Override
    public final void v(String s) {
        enqueue(null);
    }

    @Override
    public final boolean w() {
        return true;
    }

    @Override
    public final void x(String s, Object arg1, Object arg2) {
        logPair(arg1, arg2);
    }

    @Override
    public final void y(String s, Object arg1, Number arg2) {
        logPair(arg1, arg2);
    }

    @Override
    public final void z(Object... args) {
        logArgs(args);
    }
}
