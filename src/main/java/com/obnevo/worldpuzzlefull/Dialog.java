/*
 * Reusable modal box: setData fills in the title, the message and two fresh buttons with their
 * listeners, added places everything, and a press on either button removes the box from its parent
 * and then calls the matching DialogInterface listener with a null dialog. setData must run before
 * the box is added, because added positions the buttons that setData creates. The box swallows
 * every touch, so the game beneath gets none while it is shown, and unlike About a tap outside
 * does not close it.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * In-game message box: a title, a message and two buttons, each of which calls its listener and
 * closes the box.
 */
public class Dialog extends ScreenObject implements IPressButton {

    int[] bg = new int[]{512, 384, 512, -384};
    AngleSurfaceView mGLSurfaceView;
    Context mContext;
    IPressButton mPressListener;
    AngleString aTitle;
    AngleString aMessage;
    SButton btnPositive;
    SButton btnNegative;
    DialogInterface.OnClickListener mPositive;
    DialogInterface.OnClickListener mNegative;

    public Dialog(AngleSurfaceView glSurfaceView, Context context, IPressButton pressListener) {
        mGLSurfaceView = glSurfaceView;
        mContext = context;
        mPressListener = pressListener;
        aTitle = new AngleString(Game.mainFont, "", 0, 0, 1);
        aMessage = new AngleString(Game.mainFont, "", 0, 0, 1);
    }

    public void setData(String title, String msg, String positive, String negative,
                        DialogInterface.OnClickListener listenerPositive, DialogInterface.OnClickListener listenerNegative) {
        aTitle.set(title);
        aMessage.set(msg);
        mPositive = listenerPositive;
        mNegative = listenerNegative;
        // Drops the buttons from an earlier setData so repeated calls don't stack them; on the
        // first call both fields are still null.
        removeObject(btnPositive);
        removeObject(btnNegative);
        // The ids are the DialogInterface constants, which itemPressed uses to pick the listener.
        btnPositive = new SButton(0, DialogInterface.BUTTON_POSITIVE, positive, this, true, 0, 1, Game.mainFont, false);
        btnNegative = new SButton(0, DialogInterface.BUTTON_NEGATIVE, negative, this, true, 0, 1, Game.mainFont, false);
        addObject(btnPositive);
        addObject(btnNegative);
    }

    @Override
    public void added() {
        setBounds(AngleSurfaceView.roWidth / 4f, AngleSurfaceView.roHeight / 4f, AngleSurfaceView.roWidth / 2f, AngleSurfaceView.roHeight / 2f);
        // Positive is centred on the left quarter and negative on the right quarter, both two
        // button heights above the bottom edge; a 400-wide box puts their centres at x+100 and
        // x+300.
        btnPositive.setPosition(x + width / 4f - btnPositive.getWidth() / 2f, y + height - btnPositive.getHeight() * 2);
        btnNegative.setPosition(x + width * 3 / 4f - btnNegative.getWidth() / 2f, y + height - btnNegative.getHeight() * 2);
    }

    @Override
    public void draw(GL10 gl) {
        G.bindTexture(Game.mUITexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1, 1, 1, 1);
        G.draw(gl, bg, x, y, width, height);
        aTitle.mPosition.set(x + width / 2f, y + aTitle.getLineHeight());
        aTitle.draw(gl);
        // Message is centred vertically by subtracting half of its full height, so multi-line text
        // stays balanced.
        aMessage.mPosition.set(x + width / 2f, y + height / 2f - aMessage.getHeight() / 2f);
        aMessage.draw(gl);
        super.draw(gl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The result is ignored: the buttons still get the event, but true is returned even for a
        // touch outside the box.
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public void itemPressed(int id, SButton button) {
        // Removal comes before the listener runs, so a listener that adds a dialog again is not
        // undone by it.
        if (getParent() != null) {
            getParent().removeObject(this);
        }
        // Any id other than BUTTON_POSITIVE picks the negative listener; a null listener just
        // closes the box.
        DialogInterface.OnClickListener listener = id == DialogInterface.BUTTON_POSITIVE ? mPositive : mNegative;
        if (listener != null) {
            listener.onClick(null, id);
        }
    }
}
