/*
 * Stand-in for com.google.android.gles_jni.EGLContextImpl of the Android framework, whose GLImpl
 * needs the device's native GLES library (missing on the host; EGL10's static init builds one of
 * these). This context makes no GLImpl: its GL is a plain GL10 whose glGetString(GL_EXTENSIONS)
 * answers the system property "gl.extensions" (empty by default); other names get null, other
 * calls do nothing and answer 0/false (glGetError: GL_NO_ERROR).
 * It comes first on the class path and so replaces the framework jar's class of the same name.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;
    private final GL mGL;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
        mGL = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("glGetString")) {
                        return (Integer) args[0] == GL10.GL_EXTENSIONS ? System.getProperty("gl.extensions", "") : null;
                    } else if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    } else if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    } else if (method.getName().equals("toString")) {
                        return "GL10 stand-in of context " + mEGLContext;
                    }
                    return type == int.class ? 0 : type == boolean.class ? false : null;
                });
    }

    @Override
    public GL getGL() {
        return mGL;
    }
}
