/*
 * Button handler shared by the pairing dialog's buttons. The kind chosen at construction decides
 * whether a click accepts or declines the stored request through PairingDialogController.accept.
 */
package app.pairing;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class PairingResponseClickListener implements DialogInterface.OnClickListener {
    /**
     * 0 accepts the request; any other value declines it.
     */
    public final int kind;
    public final PairingDialogController controller;
    public final PairingDialogController.PairingRequest request;

    public PairingResponseClickListener(PairingDialogController pairingDialogController, PairingDialogController.PairingRequest request, int kind) {
        this.kind = kind;
        this.controller = pairingDialogController;
        this.request = request;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The which argument is ignored; only the kind fixed at construction matters.
        switch (this.kind) {
            case 0:
                PairingDialogController this$0 = this.controller;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                PairingDialogController.PairingRequest request = this.request;
                Intrinsics.checkNotNullParameter(request, "$request");
                this$0.accept(request, true);
                break;
            // Every non-zero kind declines, so a kind other than 0 can never accept a pairing.
            default:
                PairingDialogController this$02 = this.controller;
                Intrinsics.checkNotNullParameter(this$02, "this$0");
                PairingDialogController.PairingRequest request2 = this.request;
                Intrinsics.checkNotNullParameter(request2, "$request");
                this$02.accept(request2, false);
                break;
        }
    }
}
