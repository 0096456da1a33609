/*
 * Treats cancelling the pairing dialog, for example with back or a tap outside it, as a refusal of
 * the request it was showing.
 */
package app.pairing;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class PairingCancelListener implements DialogInterface.OnCancelListener {
    public final PairingDialogController controller;
    public final PairingDialogController.PairingRequest request;

    public PairingCancelListener(PairingDialogController pairingDialogController, PairingDialogController.PairingRequest request) {
        this.controller = pairingDialogController;
        this.request = request;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        PairingDialogController this$0 = this.controller;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        PairingDialogController.PairingRequest request = this.request;
        Intrinsics.checkNotNullParameter(request, "$request");
        // false declines the request, with the same effect as the negative button in
        // PairingResponseClickListener.
        this$0.accept(request, false);
    }
}
