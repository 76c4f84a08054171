package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * EGL's entry point on the JVM, ahead of android-all's on the test class path. The real one binds
 * the device's graphics driver as it loads, which fails with an Error here, and Robolectric loads
 * no javax class itself, so no shadow can reach it. As under a stub android.jar, asking for EGL
 * throws, and the cropper, which asks EGL for the largest texture, falls back on its default size.
 */
public abstract class EGLContext {
    public static EGL getEGL() {
        throw new UnsupportedOperationException("No graphics driver on the JVM");
    }

    public abstract GL getGL();
}
