/*
 * Marks an arbitrary object as an error value; its only behaviour comes from ObjectWrapper.
 */
package app.result;

import wrapper.ObjectWrapper;

public final class OpaqueError extends ObjectWrapper {
    public OpaqueError(Object obj) {
        super(obj);
    }
}
