/*
 * Stand-in for the Angle 2D engine (com.angle): it hosts the UI in place of the GL renderer.
 * When it gets its size it sets the screen statics and calls surfaceChanged(); every frame,
 * posted on the main looper, it calls step() and, when asked to, draw() with a GL that draws
 * nothing. Touches go to the UI.
 */
package com.angle;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class AngleSurfaceView extends View {
    public static int roWidth;
    public static int roHeight;
    public static float rScaleX;
    public static float rScaleY;
    static final long FRAME_MILLIS = 16;

    AngleTextureEngine mTextureEngine;
    AngleObject mRoot = new AngleObject();
    long mLastFrame;
    boolean mRunning;
    /**
     * Each GL call does nothing and returns false, 0 or null; only a GL_MAX_TEXTURE_SIZE query is
     * answered, always with 2048, unlike a real GL10, which reports the device's limit.
     */
    final GL10 mGL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class[]{GL10.class, GL11.class, GL11Ext.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("glGetIntegerv") && (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
                        ((int[]) args[1])[(Integer) args[2]] = 2048;
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                }
            });

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            mRoot.step((now - mLastFrame) / 1000f);
            mLastFrame = now;
            if (mRoot.hasDraw()) {
                mRoot.draw(mGL);
            }
            postDelayed(this, FRAME_MILLIS);
        }
    };

    public AngleSurfaceView(Context context) {
        super(context);
        mTextureEngine = new AngleTextureEngine(context);
    }

    public AngleTextureEngine getTextureEngine() {
        return mTextureEngine;
    }

    public AngleObject addObject(AngleObject object) {
        return mRoot.addObject(object);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        roWidth = w;
        roHeight = h;
        rScaleX = w / 1024f;
        rScaleY = h / 768f;
        mRoot.surfaceChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mRunning = true;
        mLastFrame = SystemClock.uptimeMillis();
        postDelayed(mFrame, FRAME_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        mRunning = false;
        removeCallbacks(mFrame);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (AngleObject child : mRoot.mChilds) {
            if (child instanceof AngleUI) {
                ((AngleUI) child).onTouchEvent(event);
            }
        }
        return true;
    }
}
