/*
 * Stand-in for the Angle 2D engine (com.angle): keeps the textures that are alive.
 */
package com.angle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

public class AngleTextureEngine {
    Context mContext;
    public ArrayList<AngleTexture> mTextures = new ArrayList<AngleTexture>();
    private int mLastId;

    public AngleTextureEngine(Context context) {
        mContext = context;
    }

    public AngleTexture createTextureFromResourceId(final int resourceId) {
        AngleTexture texture = new AngleTexture(this) {
            @Override
            public Bitmap create() {
                return BitmapFactory.decodeResource(mContext.getResources(), resourceId);
            }
        };
        mTextures.add(texture);
        return texture;
    }

    /**
     * Drops the list entry and id only; the real engine also frees the GL texture.
     */
    public void deleteTexture(AngleTexture texture) {
        if (mTextures.remove(texture)) {
            texture.mHWTextureID = -1;
        }
    }

    int nextTextureId() {
        return ++mLastId;
    }
}
