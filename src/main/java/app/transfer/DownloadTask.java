/*
 * Downloads one remote file into a temporary cache file, checks its length, then hands it to the
 * file saver and reports the outcome. While copying, the job's stream slot holds the open input so
 * that a cancel from another thread can close it, and the cancel flag is checked before every
 * read. Progress goes to the owner as JSON states: throttled receiving updates, one saving report
 * and one final complete or failed report. Cleanup deletes the temporary file and releases the
 * owner's current job only if it is still this one.
 */
package app.transfer;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.pairing.FileSaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.storage.remote.RemoteFile;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class DownloadTask implements Runnable
{
  public final TransferManager.Job job;

  public final TransferManager owner;

  public final RemoteFile remote;

  public final String name;

  public final String mimeType;

  public final String transferId;

  public final String sessionId;

  @Override
  public final void run()
  {
    try
    {
      TransferManager.Job job = this.job;
      TransferManager owner = this.owner;
      RemoteFile remote = this.remote;
      String name = this.name;
      String mimeType = this.mimeType;
      String transferId = this.transferId;
      String sessionId = this.sessionId;
      Intrinsics.checkNotNullParameter(job, "$job");
      Intrinsics.checkNotNullParameter(owner, "this$0");
      Intrinsics.checkNotNullParameter(remote, "$remote");
      Intrinsics.checkNotNullParameter(name, "$name");
      Intrinsics.checkNotNullParameter(sessionId, "$sessionId");
      // The holders let the running byte count and the saved location be passed by reference to
      // reportProgress; uri stays empty unless saving succeeds.
      LongRef received = new LongRef();
      ObjectRef<String> uri = new ObjectRef<>();
      uri.element = "";
      long startedAt = SystemClock.elapsedRealtime();
      String state;
      File partFile = null;
      try
      {
        // A job cancelled before it starts fails here, before any temporary file exists; the
        // IllegalStateException is caught below and becomes the failed state.
        if (job.cancelled.get())
        {
          throw new IllegalStateException("Check failed.".toString());
        }
        partFile = File.createTempFile("remote-", ".part", owner.context.getCacheDir());
        // Publishing the remote before opening it lets a cancel that arrives during the open close
        // it.
        job.stream = remote;
        InputStream in = remote.openStream(0L);
        Throwable inError = null;
        try
        {
          job.stream = in;
          if (job.cancelled.get())
          {
            throw new IllegalStateException("Check failed.".toString());
          }
          FileOutputStream fileOutputStream = new FileOutputStream(partFile);
          Throwable outError = null;
          try
          {
            byte[] buf = new byte[65536];
            // Starting at zero means the first chunk is normally reported at once.
            long reportedTime = 0L;
            while (true)
            {
              if (job.cancelled.get())
              {
                throw new IllegalStateException("Check failed.".toString());
              }
              int n = in.read(buf);
              if (n < 0)
              {
                break;
              }
              fileOutputStream.write(buf, 0, n);
              received.element += n;
              // progress is reported at most every 500 ms
              if (SystemClock.elapsedRealtime() - reportedTime < 500L)
              {
                continue;
              }
              reportedTime = SystemClock.elapsedRealtime();
              TransferManager.reportProgress(owner, transferId, sessionId, name, mimeType, remote, received, uri, startedAt, "receiving");
            }
          } catch (Throwable t)
          {
            outError = t;
            throw t;
          } finally
          {
            CloseableKt.closeFinally(fileOutputStream, outError);
          }
        } catch (Throwable t)
        {
          inError = t;
          throw t;
        } finally
        {
          CloseableKt.closeFinally(in, inError);
        }
        // the whole file must have arrived without cancellation
        if (job.cancelled.get() || received.element != remote.size)
        {
          throw new IllegalStateException("Check failed.".toString());
        }
        TransferManager.reportProgress(owner, transferId, sessionId, name, mimeType, remote, received, uri, startedAt, "saving");
        FileSaver saver = FileSaver.INSTANCE;
        Context context = owner.context;
        Intrinsics.checkNotNullExpressionValue(mimeType, "mime");
        // The CancelCheck lets the saver poll the same flag, so a cancel during saving can still
        // stop it.
        String saved = saver.receiveFile(context, partFile, name, mimeType, new CancelCheck(job)).toString();
        Intrinsics.checkNotNullExpressionValue(saved, "job = Job(id)\n        cu\u2026celled.get() }.toString()");
        uri.element = saved;
        state = "complete";
      } catch (Exception e)
      {
        Log.w("RpStorage", "Remote download failed: " + e.getClass().getSimpleName());
        state = "failed";
      } finally
      {
        remote.close();
        job.stream = null;
        if (partFile != null)
        {
          partFile.delete();
        }
        // A newer job may already occupy the slot, so only this job's own entry is cleared.
        synchronized (owner)
        {
          if (owner.currentJob == job)
          {
            owner.currentJob = null;
          }
        }
      }
      // Sent exactly once, after cleanup, with either complete and the saved URI or failed and an
      // empty URI.
      TransferManager.reportProgress(owner, transferId, sessionId, name, mimeType, remote, received, uri, startedAt, state);
    } catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  public DownloadTask(TransferManager.Job job, TransferManager owner, RemoteFile remote, String name, String mimeType, String transferId, String sessionId)
  {
    this.job = job;
    this.owner = owner;
    this.remote = remote;
    this.name = name;
    this.mimeType = mimeType;
    this.transferId = transferId;
    this.sessionId = sessionId;
  }

  /**
   * Throws any Throwable, checked ones included, without declaring it; the RuntimeException return
   * type only lets callers write throw rethrow(t), and it never returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
  {
    throw (T) t;
  }
}
