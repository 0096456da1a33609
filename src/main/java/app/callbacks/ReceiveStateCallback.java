/*
 * Reacts to the Boolean outcome reported for one file being sent. A false result resets the
 * session, but only if the session is still open, no reset has happened since this callback was
 * made, and that file is still the current transfer.
 */
package app.callbacks;

public final class ReceiveStateCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final FileExchangeSession session;
    public final int generation;
    public final ExchangeFile file;

    public ReceiveStateCallback(FileExchangeSession session, int generation, ExchangeFile file) {
        super(1);
        this.session = session;
        this.generation = generation;
        this.file = file;
    }

    @Override
    public final Object invoke(Object obj) {
        FileExchangeSession session = this.session;
        int generation = this.generation;
        ExchangeFile exchangeFile = this.file;
        boolean booleanValue = ((Boolean) obj).booleanValue();
        if (!session.closed && session.generation == generation) {
            FileExchangeSession owner = session;
            if (owner.currentTransfer == exchangeFile && !booleanValue) {
                owner.reset();
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
