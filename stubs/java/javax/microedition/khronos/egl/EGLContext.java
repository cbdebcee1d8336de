/*
 * Stand-in for javax.microedition.khronos.egl.EGLContext of the Android framework, whose getEGL()
 * needs the device's native EGL library (missing on the host). This one hands out a plain-Java
 * EGL10 of a host "device": one display, a fixed set of frame buffer configurations that
 * eglChooseConfig really filters, contexts and surfaces as handles, and eglQueryString answering
 * EGL_EXTENSIONS from the system property "egl.extensions" (empty by default).
 * It comes first on the class path and so replaces the framework jar's class of the same name.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL;

/**
 * getEGL hands every caller the same HostEGL, so its one display, its config list, its context
 * counter and its current bindings are shared by all callers.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new HostEGL();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static final class HostDisplay extends EGLDisplay {
    }

    private static final class HostSurface extends EGLSurface {
    }

    private static final class HostConfig extends EGLConfig {
        final int[] attribs;

        HostConfig(int... attribs) {
            this.attribs = attribs;
        }

        int get(int name) {
            for (int i = 0; i < attribs.length; i += 2) {
                if (attribs[i] == name) {
                    return attribs[i + 1];
                }
            }
            return 0;
        }
    }

    private static final class HostEGL implements EGL10 {
        private static final int RENDERABLE_ES1_ES2 = 1 | 4;
        private final EGLDisplay display = new HostDisplay();
        private final List<HostConfig> configs = new ArrayList<HostConfig>();
        private long nextContext = 1;
        private EGLContext currentContext = EGL_NO_CONTEXT;
        private EGLSurface currentDraw = EGL_NO_SURFACE;
        private EGLSurface currentRead = EGL_NO_SURFACE;

        HostEGL() {
            // the device's configurations: RGB565, RGB888, RGBA8888, each with depth 0/16/24,
            // stencil 0/8 and 0 or 4 samples
            int[][] colors = {{5, 6, 5, 0}, {8, 8, 8, 0}, {8, 8, 8, 8}};
            for (int[] c : colors) {
                for (int depth : new int[] {0, 16, 24}) {
                    for (int stencil : new int[] {0, 8}) {
                        for (int samples : new int[] {0, 4}) {
                            configs.add(new HostConfig(
                                    EGL_CONFIG_ID, configs.size() + 1,
                                    EGL_RED_SIZE, c[0], EGL_GREEN_SIZE, c[1], EGL_BLUE_SIZE, c[2], EGL_ALPHA_SIZE, c[3],
                                    EGL_BUFFER_SIZE, c[0] + c[1] + c[2] + c[3],
                                    EGL_DEPTH_SIZE, depth, EGL_STENCIL_SIZE, stencil,
                                    EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0, EGL_SAMPLES, samples,
                                    EGL_RENDERABLE_TYPE, RENDERABLE_ES1_ES2,
                                    EGL_SURFACE_TYPE, EGL_WINDOW_BIT | EGL_PBUFFER_BIT));
                        }
                    }
                }
            }
        }

        /** Sizes match at least the asked value, type masks must hold the asked bits. */
        private static boolean matches(HostConfig config, int[] attribList) {
            for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
                int name = attribList[i];
                int value = attribList[i + 1];
                if (value == EGL_DONT_CARE) {
                    continue;
                }
                switch (name) {
                    case EGL_RED_SIZE:
                    case EGL_GREEN_SIZE:
                    case EGL_BLUE_SIZE:
                    case EGL_ALPHA_SIZE:
                    case EGL_BUFFER_SIZE:
                    case EGL_DEPTH_SIZE:
                    case EGL_STENCIL_SIZE:
                    case EGL_SAMPLE_BUFFERS:
                    case EGL_SAMPLES:
                        if (config.get(name) < value) {
                            return false;
                        }
                        break;
                    case EGL_RENDERABLE_TYPE:
                    case EGL_SURFACE_TYPE:
                        if ((config.get(name) & value) != value) {
                            return false;
                        }
                        break;
                    case EGL_CONFIG_ID:
                        if (config.get(name) != value) {
                            return false;
                        }
                        break;
                }
            }
            return true;
        }

        public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
            int n = 0;
            // Matches come back in list order, unsorted, whereas real EGL sorts chosen configs by
            // the spec's rules, such as larger colour sizes first.
            for (HostConfig config : this.configs) {
                if (matches(config, attribList)) {
                    if (configs != null && n < configSize) {
                        configs[n] = config;
                    }
                    n++;
                }
            }
            if (numConfig != null) {
                numConfig[0] = configs != null ? Math.min(n, configSize) : n;
            }
            return true;
        }

        public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
            return eglChooseConfig(display, null, configs, configSize, numConfig);
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            // An attribute the config lacks gives 0 and true here; real EGL returns false with
            // EGL_BAD_ATTRIBUTE.
            value[0] = ((HostConfig) config).get(attribute);
            return true;
        }

        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return display;
        }

        public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
            if (majorMinor != null && majorMinor.length >= 2) {
                majorMinor[0] = 1;
                majorMinor[1] = 4;
            }
            return true;
        }

        public String eglQueryString(EGLDisplay display, int name) {
            // Other names, such as EGL_VENDOR or EGL_VERSION, give null here, while real EGL
            // answers them with strings.
            return name == EGL_EXTENSIONS ? System.getProperty("egl.extensions", "") : null;
        }

        public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
            return new EGLContextImpl(nextContext++);
        }

        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
            return new HostSurface();
        }

        public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
            return new HostSurface();
        }

        public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
            return new HostSurface();
        }

        public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            // One binding is shared by all threads here, while real EGL keeps the current context
            // and surfaces per thread.
            currentDraw = draw;
            currentRead = read;
            currentContext = context;
            return true;
        }

        public synchronized EGLContext eglGetCurrentContext() {
            return currentContext;
        }

        public EGLDisplay eglGetCurrentDisplay() {
            return display;
        }

        public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
            return readdraw == EGL_READ ? currentRead : currentDraw;
        }

        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            return true;
        }

        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
            return false;
        }

        /**
         * Always false here, so no surface width or height can be read, unlike real EGL.
         */
        public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
            return false;
        }

        public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
            return true;
        }

        public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        public int eglGetError() {
            // Always EGL_SUCCESS, since no call here records an error.
            return EGL_SUCCESS;
        }

        public boolean eglReleaseThread() {
            return true;
        }

        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }

        public boolean eglWaitGL() {
            return true;
        }

        public boolean eglWaitNative(int engine, Object bindTarget) {
            return true;
        }
    }
}
