package com.obnevo.worldpuzzlefull;

import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.obnevo.worldpuzzlefull.levels.BaseLevel;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Drawing helpers: a crop {left, bottom, width, -height} of the bound texture drawn with the
 * colour and blend already set.
 */
public class G {

    /**
     * Draws in screen pixels, y down.
     */
    public static void draw(GL10 gl, int[] crop, float x, float y, float w, float h) {
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
        ((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.roHeight - y - h, 0, w, h);
    }

    /**
     * Draws in the owner level's units, the inverse of FieldLayout.levelEvent.
     */
    public static void draw(GL10 gl, BaseLevel owner, int[] crop, float x, float y, float w, float h) {
        float ppr = owner.PixelsPerRow();
        draw(gl, crop, owner.mParent.x + owner.x + x * ppr, owner.mParent.y + owner.y + y * ppr, w * ppr, h * ppr);
    }

    /**
     * Binds the texture, linking it first when it is not linked yet.
     */
    public static void bindTexture(AngleTexture texture, GL10 gl, int filter) {
        if (texture.mHWTextureID < 0) {
            texture.linkToGL(gl);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.mHWTextureID);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
    }
}
