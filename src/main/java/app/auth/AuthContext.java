/*
 * Gives one class several unrelated roles, chosen by the constructor that ran. Kind 1 wraps a data
 * reader in an ExoPlayer extractor input, picks an extractor by sniffing the stream, and
 * initializes it. Kind 4 turns the many small logging methods into SubstituteLoggingEvents
 * appended to a shared queue. Kind 0 holds a user, a copied password and a domain, and kind 3
 * keeps an insertion-ordered map read by getPeers and removePeer.
 */
package app.auth;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.util.Assertions;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kotlin.collections.CollectionsKt;

import org.slf4j.event.SubstituteLoggingEvent;
import org.slf4j.helpers.SubstituteLogger;

/**
 * kind records which constructor ran and so how value, owner and sink are read; methods that cast
 * them throw ClassCastException on a different kind. The extractor (kind 1) and logger (kind 4)
 * methods keep their shapes, but the class implements neither ExoPlayer's
 * ProgressiveMediaExtractor nor slf4j's Logger, whose other members it lacks.
 */
public class AuthContext {
    /**
     * Set by each constructor: 0 credentials, 1 extractor factory, 2 three stored objects, 3 empty
     * collections, 4 logger and queue.
     */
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
     * For kind 1. The extractor is chosen and initialized on the first call only; later calls just
     * swap in a new input starting at position.
     */
    public final void open(DataReader dataSource, Uri uri, Map headers, long position, long length, ExtractorOutput output) throws IOException {
        DefaultExtractorInput input = new DefaultExtractorInput(dataSource, position, length);
        // Stored before the early return, so getPosition2 always reports the input from the latest
        // call.
        this.sink = input;
        if (owner != null) {
            return;
        }
        Extractor[] facts = ((ExtractorsFactory) value).createExtractors(uri, headers);
        // A single extractor is taken without sniffing, so a stream it cannot read fails later,
        // not here.
        if (facts.length == 1) {
            owner = facts[0];
        } else {
            // Try each extractor in turn until one recognizes the stream.
            for (Extractor ext : facts) {
                boolean sniffed;
                try {
                    sniffed = ext.sniff(input);
                } catch (EOFException e) {
                    // A stream too short for a format's header counts as not recognized.
                    sniffed = false;
                } catch (Throwable e) {
                    // Same position check and peek reset as after a failed sniff, done before the
                    // error propagates.
                    Assertions.checkState(owner != null || input.getPosition() == position);
                    input.resetPeekPosition();
                    throw e;
                }
                if (sniffed) {
                    owner = ext;
                    // Sniffing only peeks, so resetting the peek position lets the chosen
                    // extractor read from position.
                    input.resetPeekPosition();
                    break;
                }
                // Fails with IllegalStateException if a sniff moved the read position instead of
                // only peeking.
                Assertions.checkState(owner != null || input.getPosition() == position);
                input.resetPeekPosition();
            }
            // With extractors of classes A and B, the message reads "None of the available
            // extractors (A, B) could read the stream."
            if (owner == null) {
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < facts.length; i++) {
                    names.append(facts[i].getClass().getSimpleName());
                    if (i < facts.length - 1) {
                        names.append(", ");
                    }
                }
                throw new UnrecognizedInputFormatException("None of the available extractors (" + names.toString() + ") could read the stream.", uri);
            }
        }
        ((Extractor) owner).init(output);
    }

    /**
     * Needs kind 4: owner must be a SubstituteLogger and sink a Queue.
     */
    public final void enqueue(Object[] args) {
        // Each event records the time, the logger in owner, the calling thread's name and the
        // argument array, then joins the queue in sink.
        Queue queue;
        SubstituteLoggingEvent event = new SubstituteLoggingEvent();
        event.setTimeStamp(System.currentTimeMillis());
        event.setLogger((SubstituteLogger) owner);
        event.setThreadName(Thread.currentThread().getName());
        event.setArgumentArray(args);
        queue = (Queue) sink;
        queue.add(event);
    }

    /**
     * A trailing Throwable is dropped before queuing: {"x", 5, ex} queues {"x", 5}, {ex} queues an
     * empty array, and an empty array is queued as is.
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
                // Skipped when the Throwable was the only element, leaving an empty array.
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
                // Kind 0 prints user and domain as "AuthenticationContext[user@domain]"; the
                // password is not shown.
                return "AuthenticationContext[" + (String) this.value + "@" + (String) owner + "]";
            default:
                return super.toString();
        }
    }

    // The three library types of this constructor could not be identified, so it takes Objects.
    public AuthContext(Object authProvider, Object credentials, Object authOptions) {
        kind = 2;
        this.value = authProvider;
        this.owner = credentials;
        this.sink = authOptions;
    }

    public AuthContext(String user, char[] password, String domain) {
        this.kind = 0;
        this.value = user;
        // Copied so later changes to the caller's array, such as clearing it, do not reach this
        // context.
        this.sink = Arrays.copyOf(password, password.length);
        this.owner = domain;
    }

    /**
     * value takes the logger's name, which getName and getId return.
     */
    public AuthContext(SubstituteLogger logSource, Queue queue) {
        kind = 4;
        this.owner = logSource;
        this.value = logSource.getName();
        this.sink = queue;
    }

    /**
     * owner and sink start null; open fills them with the chosen extractor and the current input.
     */
    public AuthContext(ExtractorsFactory extractorsFactory) {
        kind = 1;
        this.value = extractorsFactory;
    }

    public final void A(Object... args) {
        logArgs(args);
    }

    /**
     * Returns -1 before the first open.
     */
    public final long getPosition2() {
        ExtractorInput input = (ExtractorInput) sink;
        if (input != null) {
            return input.getPosition();
        }
        return -1L;
    }

    public final String getId() {
        return (String) value;
    }

    public final List getPeers() {
        // Returns a new list of the map's values in insertion order, unaffected by later removals.
        return CollectionsKt.toList(((LinkedHashMap) value).values());
    }

    /**
     * A Throwable second argument is dropped, so only arg0 is queued; otherwise both are.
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

    /**
     * Does nothing when id is absent.
     */
    public final void removePeer(String id) {
        ((LinkedHashMap) value).remove(id);
    }

    /**
     * The String is not queued; only arg0 goes to the event.
     */
    public final void a(Object arg0, String s) {
        logSingle(arg0);
    }

    /**
     * The format string is dropped; only args pass through logArgs.
     */
    public final void b(String s, Object... args) {
        logArgs(args);
    }

    public final boolean c() {
        // Returns true whatever the context holds.
        return true;
    }

    public final void d(String s, Object arg1, Object arg2) {
        logPair(arg1, arg2);
    }

    public final void e(String s, Throwable th) {
        // Queues an event whose argument array is null; neither the string nor the Throwable is
        // recorded.
        enqueue(null);
    }

    public final boolean f() {
        return true;
    }

    public final void g(Object... args) {
        logArgs(args);
    }

    public final String getName() {
        return (String) value;
    }

    public final void h(String s, Throwable th) {
        enqueue(null);
    }

    public final void i(String s) {
        enqueue(null);
    }

    public final void j(String s, Throwable th) {
        enqueue(null);
    }

    public final void k(Object arg0, String s) {
        logSingle(arg0);
    }

    public final void l(String s, Throwable th) {
        enqueue(null);
    }

    public final void m(String s, Throwable th) {
        enqueue(null);
    }

    public final void n(String s) {
        enqueue(null);
    }

    public final void o(Object arg0, String s) {
        logSingle(arg0);
    }

    public final boolean p() {
        return true;
    }

    public final void q(Object arg0, String s) {
        logSingle(arg0);
    }

    public final void r(Long l, IOException exception) {
        // A non-null exception is dropped, queuing {l}; a null exception is not a Throwable
        // instance, so {l, null} is queued.
        logPair(l, exception);
    }

    public final void s(String s, Object arg1, Object arg2) {
        logPair(arg1, arg2);
    }

    public final void t(Object arg0, String s) {
        logSingle(arg0);
    }

    public final boolean u() {
        return true;
    }

    public final void v(String s) {
        enqueue(null);
    }

    public final boolean w() {
        return true;
    }

    public final void x(String s, Object arg1, Object arg2) {
        logPair(arg1, arg2);
    }

    public final void y(String s, Object arg1, Number arg2) {
        // A Number is never a Throwable, so both arguments are always queued.
        logPair(arg1, arg2);
    }

    public final void z(Object... args) {
        // Same path as A and g: a trailing Throwable is removed before queuing.
        logArgs(args);
    }
}
