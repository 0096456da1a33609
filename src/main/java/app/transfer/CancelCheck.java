/*
 * Adapts a transfer job's cancel flag into a no-argument function that reports, on each call,
 * whether that job has been cancelled.
 */
package app.transfer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CancelCheck extends Lambda implements Function0
{
  public final TransferManager.Job job;

  @Override
  public final Object invoke()
  {
    return this.job.cancelled.get();
  }

  public CancelCheck(TransferManager.Job job)
  {
    super(0);
    this.job = job;
  }
}
