/*
 * Cancel listener that routes a dialog's cancel event into FileExchangeActivity.dismissOnce with a
 * false result. It passes along the BooleanRef $answered, the activity and the answer callback, so
 * dismissOnce can read and update that flag.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.selvivia.src.FileExchangeActivity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class FileExchangeCancelListener implements DialogInterface.OnCancelListener {
   public final Ref.BooleanRef $answered;
   public final FileExchangeActivity this$0;
   public final Function1 answer;

   public FileExchangeCancelListener(Ref.BooleanRef booleanRef, FileExchangeActivity fileExchangeActivity, Function1 function1) {
      this.$answered = booleanRef;
      this.this$0 = fileExchangeActivity;
      this.answer = function1;
   }

   @Override // android.content.DialogInterface.OnCancelListener
   public final void onCancel(DialogInterface dialogInterface) {
      Ref.BooleanRef booleanRef = this.$answered;
      Intrinsics.checkNotNullParameter(booleanRef, "$answered");
      FileExchangeActivity fileExchangeActivity = this.this$0;
      Intrinsics.checkNotNullParameter(fileExchangeActivity, "this$0");
      Function1 function1 = this.answer;
      Intrinsics.checkNotNullParameter(function1, "$answer");
      // false is the result reported for a cancel, such as a back press or a tap outside a
      // cancelable dialog.
      FileExchangeActivity.dismissOnce(booleanRef, fileExchangeActivity, function1, false);
   }
}
