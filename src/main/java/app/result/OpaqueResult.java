/*
 * Marks an arbitrary object as a successful result; its only behaviour comes from ObjectWrapper.
 */
package app.result;

import wrapper.ObjectWrapper;

public final class OpaqueResult extends ObjectWrapper {
    public OpaqueResult(Object obj) {
        super(obj);
    }
}
