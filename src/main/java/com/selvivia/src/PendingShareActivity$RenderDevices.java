package com.selvivia.src;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import u4.h_2;

/**
 * Function0 that calls renderDevices on the given PendingShareActivity. Installed as
 * MainActivity's refreshCallback.
 */
public final class PendingShareActivity$RenderDevices extends h_2 implements Function0 {

   public PendingShareActivity$RenderDevices(Object receiver) {
      super(receiver, PendingShareActivity.class, "renderDevices", "renderDevices()V");
   }

   @Override
   public final Object invoke() {
      PendingShareActivity receiver = (PendingShareActivity) this.e_4;
      int defaultIndex = PendingShareActivity.defaultIndex;
      receiver.renderDevices();
      return Unit.INSTANCE;
   }
}
