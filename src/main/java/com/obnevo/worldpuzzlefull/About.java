/*
 * Overlay box shown over the game with the app name and its version, plus two buttons: id 1
 * finishes the activity and id 2 starts a next-level purchase through the game's Billing. added()
 * sizes the box to the middle half of the screen and places the buttons relative to it, so it must
 * run before draw reads x, y, width and height. nextLevel detaches the box if it is still
 * attached, then has the field load the next level.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.worldpuzzlefull.billing.Billing;

import javax.microedition.khronos.opengles.GL10;

/**
 * The game's name and version, with buttons to leave the game or buy the next level. A tap
 * outside the box closes it.
 */
public class About extends ScreenObject implements IPressButton {

    /**
     * Crop of the UI texture in G.draw's {left, bottom, width, -height} layout, used as the box
     * background.
     */
    int[] bg = new int[]{512, 384, 512, -384};
    AngleSurfaceView mGLSurfaceView;
    Context mContext;
    AngleString aName;
    SButton btnExit;
    SButton btnNextLevel;

    public About(AngleSurfaceView glSurfaceView, Context context) {
        mGLSurfaceView = glSurfaceView;
        mContext = context;
        aName = new AngleString(Game.mainFont, context.getString(R.string.app_name) + " " + Game.mVersionName, 0, 0, 1);
        // The second argument, 1 here and 2 below, is the id itemPressed receives.
        btnExit = new SButton(0, 1, context.getString(R.string.exit), this, true, 0, 1, Game.mainFont, false);
        btnNextLevel = new SButton(0, 2, context.getString(R.string.buy_next_level), this, true, 0, 1, Game.mainFont, false);
        addObject(btnExit);
        addObject(btnNextLevel);
    }

    @Override
    public void added() {
        // Middle half of the screen: with roWidth 800 and roHeight 480 this gives x=200, y=120 and
        // a 400 by 240 box.
        setBounds(AngleSurfaceView.roWidth / 4f, AngleSurfaceView.roHeight / 4f, AngleSurfaceView.roWidth / 2f, AngleSurfaceView.roHeight / 2f);
        // Buy button is centred horizontally with its top at the box's vertical middle; exit sits
        // two button heights above the bottom edge.
        btnNextLevel.setPosition(x + width / 2f - btnNextLevel.getWidth() / 2f, y + height / 2f);
        btnExit.setPosition(x + width / 2f - btnExit.getWidth() / 2f, y + height - btnExit.getHeight() * 2);
    }

    @Override
    public void draw(GL10 gl) {
        G.bindTexture(Game.mUITexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1, 1, 1, 1);
        G.draw(gl, bg, x, y, width, height);
        // Title is placed anew each frame at the box's horizontal middle, one line height below
        // its top.
        aName.mPosition.set(x + width / 2f, y + aName.getLineHeight());
        aName.draw(gl);
        super.draw(gl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Children see the event first; only a down that no child consumed and that lies outside
        // the box closes it. Returning true always swallows the touch, so nothing beneath reacts.
        if (!super.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_DOWN && !in(event.getX(), event.getY())) {
            getParent().removeObject(this);
        }
        return true;
    }

    @Override
    public void itemPressed(int id, SButton button) {
        switch (id) {
            case 1:
                Game.Instance.finish();
                break;
            case 2:
                Game.Instance.mBilling.purchase(Billing.SKU_NEXT_LEVEL);
                break;
        }
    }

    /**
     * A bought level: close and move on.
     */
    public void nextLevel() {
        // The box may already be detached when this runs.
        if (getParent() != null) {
            getParent().removeObject(this);
        }
        Game.mScanUI.mField.loadNextLevelGo();
    }
}
