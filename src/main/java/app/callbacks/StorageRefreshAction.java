/*
 * Callback that ignores its Boolean argument apart from unboxing it, and reloads the saved storage
 * list on the RemoteStorageDockerActivity.
 */
package app.callbacks;

import com.selvivia.src.RemoteStorageDockerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class StorageRefreshAction extends Lambda implements Function1 {
   public final RemoteStorageDockerActivity this$0;

   public StorageRefreshAction(RemoteStorageDockerActivity remoteStorageDockerActivity) {
      super(1);
      this.this$0 = remoteStorageDockerActivity;
   }

   @Override // kotlin.jvm.functions.Function1
   public final Object invoke(Object obj) {
      ((Boolean) obj).booleanValue();
      int i = RemoteStorageDockerActivity.DEFAULT_INDEX;
      this.this$0.loadSavedStorages();
      return Unit.INSTANCE;
   }
}
