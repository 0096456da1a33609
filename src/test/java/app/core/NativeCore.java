package app.core;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Robolectric turns NativeBindings' System.loadLibrary into a no-op, so tests that go behind the
 * signature check load the stand-in library (target/native) into the test's class loader
 * themselves. Each sandbox class loader gets its own copy of the file.
 */
public final class NativeCore {
    private static boolean loaded;

    private NativeCore() {
    }

    public static synchronized void load() throws Exception {
        if (loaded) return;
        File copy = File.createTempFile("selvivia_jni", ".so");
        copy.deleteOnExit();
        Files.copy(new File("target/native/libselvivia_jni.so").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.class.getMethod("load", String.class).invoke(null, copy.getAbsolutePath());
        loaded = true;
    }
}
