package app.codec;

import m2.n_2;

import m3.k_2;

public interface Dispatcher {
    /**
     * The default dispatcher, which applies the action directly to the body.
     */
    Dispatcher DEFAULT = new Dispatcher() {
        @Override
        public <T> T decode(l3.c_2 code, n_2 subCodes, e3.c_2 body, Action<T> action) {
            return action.apply(body);
        }
        @Override
        public k_2 getFilter() {
            // Returns the shared k_2.a instance, so LongFilter's fallback sees exactly this
            // filter.
            return k_2.a;
        }
        @Override
        public Object decodeWith(l3.c_2 code, e3.c_2 body, m3.d_2 context) {
            return context.a(body);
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
    <T> T decode(l3.c_2 code, n_2 subCode, e3.c_2 body, Action<T> action)
            throws CodedException;
    /**
     * Returns the filter of accepted codes.
     *
     * @return The filter instance.
     */
    k_2 getFilter();
    /**
     * Decodes using the specified decoder-context.
     *
     * @param code    The function code.
     * @param body    The body.
     * @param context The decoder-context.
     *
     * @return An object, which best represents the data parsed.
     */
    Object decodeWith(l3.c_2 code, e3.c_2 body, m3.d_2 context);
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
        T apply(e3.c_2 body);
    }
}
