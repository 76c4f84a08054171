package com.callavex.body.builder.photo.suit.editor.shadows;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * RenderScript's blur for the JVM: the device runs ScriptIntrinsicBlur on its own runtime, which
 * Robolectric does not have. These shadows keep each Allocation's bitmap and blur it with a box
 * blur of the set radius.
 */
public final class RenderScriptShadows {
    // By identity: RenderScript objects made here all have the same id, which equals compares.
    private static final Map<Object, Bitmap> BITMAPS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<Object, Object[]> BLURS = Collections.synchronizedMap(new IdentityHashMap<>());

    private RenderScriptShadows() {
    }

    /** An instance made without running its constructor, which would call the native runtime. */
    @SuppressWarnings("unchecked")
    static <T> T bare(Class<T> type) {
        try {
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            T instance = (T) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
            // Robolectric ties an object to its shadow when its constructor runs; done here instead.
            java.lang.reflect.Method init = type.getDeclaredMethod("$$robo$init");
            init.setAccessible(true);
            init.invoke(instance);
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(RenderScript.class)
    public static class ShadowRenderScript {
        @Implementation
        protected static RenderScript create(Context context) {
            return bare(RenderScript.class);
        }

        @Implementation
        protected void destroy() {
        }
    }

    @Implements(Element.class)
    public static class ShadowElement extends ShadowBaseObj {
        @Implementation
        protected static Element U8_4(RenderScript rs) {
            return bare(Element.class);
        }
    }

    @Implements(Allocation.class)
    public static class ShadowAllocation extends ShadowBaseObj {
        @Implementation
        protected static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
            Allocation allocation = bare(Allocation.class);
            BITMAPS.put(allocation, bitmap);
            return allocation;
        }

        @RealObject
        private Allocation real;

        /** The allocation's pixels, blurred if a blur ran into it, go into the bitmap. */
        @Implementation
        protected void copyTo(Bitmap target) {
            Bitmap source = BITMAPS.get(real);
            int[] pixels = new int[source.getWidth() * source.getHeight()];
            source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
            target.setPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        }

    }

    /** Every RenderScript object is freed with destroy; there is nothing native to free here. */
    @Implements(className = "android.renderscript.BaseObj")
    public static class ShadowBaseObj {
        @Implementation
        protected void destroy() {
        }
    }

    @Implements(ScriptIntrinsicBlur.class)
    public static class ShadowScriptIntrinsicBlur extends ShadowBaseObj {
        @Implementation
        protected static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
            ScriptIntrinsicBlur script = bare(ScriptIntrinsicBlur.class);
            BLURS.put(script, new Object[]{null, 5f});
            return script;
        }

        @RealObject
        private ScriptIntrinsicBlur real;

        @Implementation
        protected void setInput(Allocation input) {
            BLURS.get(real)[0] = input;
        }

        @Implementation
        protected void setRadius(float radius) {
            BLURS.get(real)[1] = radius;
        }

        /** A box blur of the input, of the set radius, written into the output's bitmap. */
        @Implementation
        protected void forEach(Allocation output) {
            Bitmap in = BITMAPS.get(BLURS.get(real)[0]);
            Bitmap out = BITMAPS.get(output);
            int r = Math.max(1, Math.round((Float) BLURS.get(real)[1]));
            int w = in.getWidth();
            int h = in.getHeight();
            int[] src = new int[w * h];
            in.getPixels(src, 0, w, 0, 0, w, h);
            int[] dst = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    long a = 0, red = 0, g = 0, b = 0, n = 0;
                    for (int dy = -r; dy <= r; dy += Math.max(1, r / 3)) {
                        for (int dx = -r; dx <= r; dx += Math.max(1, r / 3)) {
                            int px = Math.min(w - 1, Math.max(0, x + dx));
                            int py = Math.min(h - 1, Math.max(0, y + dy));
                            int c = src[py * w + px];
                            a += c >>> 24;
                            red += (c >> 16) & 0xff;
                            g += (c >> 8) & 0xff;
                            b += c & 0xff;
                            n++;
                        }
                    }
                    dst[y * w + x] = (int) (a / n) << 24 | (int) (red / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
                }
            }
            out.setPixels(dst, 0, w, 0, 0, w, h);
        }
    }
}
