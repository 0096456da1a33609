package app.codec;

import com.hierynomus.mssmb2.SMB2Packet;
import com.hierynomus.smbj.common.SmbPath;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.StatusHandler;

public interface Dispatcher {
    /**
     * The default dispatcher, which applies the action directly to the body.
     */
    Dispatcher DEFAULT = new Dispatcher() {
        @Override
        public <T> T decode(Session code, SMB2Packet subCodes, SmbPath body, Action<T> action) {
            return action.apply(body);
        }
        @Override
        public StatusHandler getFilter() {
            // Returns the shared StatusHandler.SUCCESS instance, so LongFilter's fallback sees
            // exactly this filter.
            return StatusHandler.SUCCESS;
        }
        @Override
        public Object decodeWith(Session code, SmbPath body, Action context) {
            return context.apply(body);
        }
    };
    /**
     * Decodes using the specified action.
     *
     * @param code    The function code.
     * @param subCode The sub-code.
     * @param body    The body.
     * @param action  The action to execute.
     *
     * @return The result of the action.
     *
     * @throws CodedException If decoding fails.
     */
    <T> T decode(Session code, SMB2Packet subCode, SmbPath body, Action<T> action)
            throws CodedException;
    /**
     * Returns the filter of accepted codes.
     *
     * @return The filter instance.
     */
    StatusHandler getFilter();
    /**
     * Decodes using the specified decoder-context.
     *
     * @param code    The function code.
     * @param body    The body.
     * @param context The decoder-context.
     *
     * @return An object, which best represents the data parsed.
     */
    Object decodeWith(Session code, SmbPath body, Action context);
    /**
     * An action to be run.
     *
     */
    interface Action<T> {
        /**
         * Runs an action.
         *
         * @param body The body.
         *
         * @return The result.
         */
        T apply(SmbPath body);
    }
}
