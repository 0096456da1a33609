/*
 * Wraps renderDevices of one PendingShareActivity as a no-argument function. onCreate stores it as
 * the main activity's refreshCallback, and onDestroy clears it.
 */
package com.selvivia.src;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.FunctionReferenceImpl;

public final class PendingShareActivity$RenderDevices extends FunctionReferenceImpl implements Function0 {

   public PendingShareActivity$RenderDevices(Object receiver) {
      super(0, receiver, PendingShareActivity.class, "renderDevices", "renderDevices()V", 0);
   }

   @Override
   public final Object invoke() {
      PendingShareActivity receiver = (PendingShareActivity) this.receiver;
      int defaultIndex = PendingShareActivity.defaultIndex;
      // Returns Unit after redrawing, because a Function0 must return an object.
      receiver.renderDevices();
      return Unit.INSTANCE;
   }
}
