/*
 * Declares Java bindings to native functions, reached only through the single INSTANCE because the
 * constructor is private.
 */
package com.selvivia.core;

import android.content.Context;

public final class NativeBindings {
    public static final NativeBindings INSTANCE = new NativeBindings();

    static {
        // Runs once when the class initializes; if the library is missing, initialization fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("selvivia_jni");
    }

    private NativeBindings() {
    }

    public final native long nativeCreate(byte[] key);
    public final native void nativeDestroy(long handle);
    public final native byte[] nativeCall(long handle, byte[] req);
    public final native int nativeVerifySignature(Context context);
}
