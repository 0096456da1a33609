package com.selvivia.src;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import u4.h_2;

/**
 * Function0 that calls renderCards on the given PendingShareActivity. Passed to ExchangeBatchList
 * as its redraw callback.
 */
public final class PendingShareActivity$RenderCards extends h_2 implements Function0 {

   public PendingShareActivity$RenderCards(Object receiver) {
      super(receiver, PendingShareActivity.class, "renderCards", "renderCards()V");
   }

   @Override
   public final Object invoke() {
      PendingShareActivity receiver = (PendingShareActivity) this.e_4;
      int defaultIndex = PendingShareActivity.defaultIndex;
      receiver.renderCards();
      return Unit.INSTANCE;
   }
}
