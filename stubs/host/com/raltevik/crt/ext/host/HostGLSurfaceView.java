/*
 * Stand-in for a device's display and GPU behind android.opengl.GLSurfaceView: Robolectric makes
 * no surface, so a renderer never runs. This shadow (registered in robolectric.properties) keeps
 * Robolectric's own GLSurfaceView shadow and, once the view is on screen (attached, shown and laid
 * out with a size), queues onto the view's GL thread what a device's GL thread does for a new
 * surface: the view's EGL config chooser against EGLContext.getEGL() (the EGL stand-in in
 * stubs/java), a context, then the renderer's onSurfaceCreated, onSurfaceChanged with the view's
 * size, and one onDrawFrame, with the context's GL (the GL10 stand-in).
 */
package com.raltevik.crt.ext.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class HostGLSurfaceView extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private boolean surfaceMade;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        reflector(GLSurfaceViewReflector.class, view).setRenderer(renderer);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (surfaceMade || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
                    return;
                }
                surfaceMade = true;
                // Later size changes get no onSurfaceChanged, unlike a real GLSurfaceView, which
                // calls it again on resize.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final int width = view.getWidth();
                final int height = view.getHeight();
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        makeSurface(width, height);
                    }
                });
            }
        });
    }

    private void makeSurface(int width, int height) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
        EGLConfig config = chooser.chooseConfig(egl, display);
        GL10 gl = (GL10) egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null).getGL();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(gl, config);
        renderer.onSurfaceChanged(gl, width, height);
        // One frame only; a real GLSurfaceView in its default continuous mode keeps calling
        // onDrawFrame.
        renderer.onDrawFrame(gl);
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void setRenderer(GLSurfaceView.Renderer renderer);
    }
}
