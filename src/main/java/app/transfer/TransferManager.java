/*
 * Tracks at most one active download job and lets other threads cancel it. A job's cancel flag and
 * its current stream are shared with the worker; cancel sets the flag and closes the stream to
 * break a blocked read. reportProgress turns a transfer's counters into a JSON payload for the
 * listener. close cancels the current job and shuts down the single-thread executor.
 */
package app.transfer;

import android.content.Context;
import android.os.SystemClock;

import app.pairing.HostFragment;
import app.pairing.StateCallback;

import kotlin.Unit;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.storage.remote.RemoteFile;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class TransferManager implements Closeable
{
  public final Context context;

  public final Function1<JSONObject, Unit> listener;

  public final ExecutorService executor;

  /**
   * Read without locking in cancel, hence volatile.
   */
  public volatile Job currentJob;

  public final static class Job
  {
    public final String id;

    public final AtomicBoolean cancelled;

    /**
     * Set by the worker as it opens streams and cleared when it finishes; volatile so cancel sees
     * the latest one.
     */
    public volatile Closeable stream;

    public Job(String id)
    {
      this.id = id;
      this.cancelled = new AtomicBoolean(false);
    }
  }

  public final static void reportProgress(TransferManager manager, String transferId, String sessionId, String name, String mimeType, RemoteFile remote, LongRef received, ObjectRef<String> uri, long startedAt, String state)
  {
    try
    {
      JSONObject obj = new JSONObject().put("transferId", transferId).put("sessionId", sessionId).put("name", name).put("mimeType", mimeType).put("size", remote.size).put("received", received.element).put("uri", uri.element).put("state", state);
      long el = SystemClock.elapsedRealtime() - startedAt;
      // Elapsed time is clamped to at least 1 ms to avoid dividing by zero; for example, 2,000,000
      // bytes over 4000 ms gives a speed of 500000.0 bytes per second.
      long elapsed = el < 1L ? 1L : el;
      JSONObject payload = obj.put("speed", (double) received.element * 1000.0 / (double) elapsed);
      Intrinsics.checkNotNullExpressionValue(payload, "JSONObject().put(\"transf\u2026tarted).coerceAtLeast(1))");
      manager.listener.invoke(payload);
    } catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  public final void cancel(String id)
  {
    TransferManager.Job job = this.currentJob;
    if (job == null)
    {
      return;
    }
    // A null id cancels whatever job is current; a non-matching id is ignored.
    if (id == null || Intrinsics.areEqual(id, job.id))
    {
      job.cancelled.set(true);
      try
      {
        Closeable stream = job.stream;
        if (stream != null)
        {
          // Closing unblocks a pending read in the worker; errors from close are ignored because
          // the flag is already set.
          stream.close();
        }
      } catch (Throwable e)
      {
      }
    }
  }

  @Override
  public final void close()
  {
    cancel(null);
    // shutdown refuses new submissions but lets tasks already queued run.
    this.executor.shutdown();
  }

  public TransferManager(HostFragment context, StateCallback stateCallback)
  {
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
    this.listener = stateCallback;
    this.executor = Executors.newSingleThreadExecutor();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
  {
    throw (T) t;
  }
}
