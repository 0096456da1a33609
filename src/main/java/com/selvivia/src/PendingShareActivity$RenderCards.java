/*
 * Wraps PendingShareActivity.renderCards as a no-argument function bound to one receiver, which
 * renderCards passes to ExchangeBatchList as its redraw callback.
 */
package com.selvivia.src;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.FunctionReferenceImpl;

public final class PendingShareActivity$RenderCards extends FunctionReferenceImpl implements Function0 {

   public PendingShareActivity$RenderCards(Object receiver) {
      super(0, receiver, PendingShareActivity.class, "renderCards", "renderCards()V", 0);
   }

   @Override
   public final Object invoke() {
      // The receiver has to be a PendingShareActivity, because any other object fails this cast.
      PendingShareActivity receiver = (PendingShareActivity) this.receiver;
      int defaultIndex = PendingShareActivity.defaultIndex;
      receiver.renderCards();
      return Unit.INSTANCE;
   }
}
