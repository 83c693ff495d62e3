/*
 * Shows a level-picker overlay. It reads the level list from DBUtil and lays the levels out as a
 * grid of tiles, five per row, inside a centred box over a darkened backdrop. The user can drag or
 * fling the grid vertically, or tap a tile to load that level. added() builds mIcons and sizes the
 * view, so it must run before draw or touch handling. draw() writes each tile's on-screen
 * rectangle into its Icon, and onTouchEvent hit-tests those rectangles, so taps always match the
 * last drawn frame. step() slows flings down, and trimShift() clamps the scroll after every
 * change.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;

import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

public class Catalog extends ScreenObject implements IPressButton {

    AngleSurfaceView mGLSurfaceView;
    Context mContext;
    /**
     * Vertical scroll of the grid in pixels: 0 shows the first row at the top and negative values
     * scroll down; trimShift keeps it between max_shift and 0.
     */
    private float mIconsShift;
    /**
     * The scroll offset at ACTION_DOWN; a drag adds the finger's displacement to this value.
     */
    private float mSavedShift;

    Icon[] mIcons;
    Icon[] mExtIcons;

    /**
     * Besides being texture rectangles, bg[2] and -bg[3] give the box's unscaled size; draw and
     * onTouchEvent both scale them by rScaleX and then by 1.2, so the two must stay in step.
     */
    int[] bg = new int[]{512, 384, 512, -384};
    int[] bgShadow = new int[]{0, 582, 135, -87};
    int[] bgDark = new int[]{30, 555, 10, -10};
    private Icon dig;
    /**
     * Uptime at ACTION_DOWN, used on release to tell a tap or fling from a slow drag.
     */
    private long mSavedTime;
    /**
     * Fling speed in pixels per step, applied and decayed by step() only while isScrolling is
     * false.
     */
    private float mScrollSpeedY;
    private boolean isScrolling;
    SButton btnSudoku;

    public Catalog(AngleSurfaceView glSurfaceView, Context context) {
        mContext = context;
        mGLSurfaceView = glSurfaceView;
        dig = new Icon(new int[]{144, 528, 160, -32}, "digits", 1, 10, 16, 32, 0, 0, true, false, 0);
        // Loads the classic sudoku through itemPressed(0); it sits under the icons, inside the box.
        btnSudoku = new SButton(0, 0, context.getString(R.string.sudoku), this, true, 0, 1, Game.mainFont, false);
        addObject(btnSudoku);
    }

    /**
     * Each level string must hold at least three comma-separated integers, or parsing throws.
     * entry[0] becomes the icon id passed to getLevel on tap. entry[1] picks the name and frame.
     * entry[2] gives the shown number (plus one) and the seed.
     */
    private void initIcons() {
        String levels[] = DBUtil.getLevels();
        int catalog_map[][] = new int[levels.length][3];
        int i = 0;
        for (String sLevel : levels) {
            String inf[] = sLevel.split(",");
            catalog_map[i++] = new int[]{Integer.parseInt(inf[0]),
                    Integer.parseInt(inf[1]),
                    Integer.parseInt(inf[2])};
        }
        mIcons = new Icon[catalog_map.length];
        SharedPreferences pref = Game.pref;
        for (int i1 = 0; i1 < catalog_map.length; i1++) {
            int[] entry = catalog_map[i1];
            // The crop is cut into 5 rows by 4 columns, giving 20 frames of 112x96. A stored int
            // of 1 under the key "a,b,c" marks the level opened. The list position i1 is kept as
            // the icon's level.
            mIcons[i1] = new Icon(new int[]{512, 880, (int) (112 * 4f), -(int) (120 * 4f)},
                    Game.r.getStringArray(R.array.level_names)[entry[1]] + " " + (entry[2] + 1),
                    5, 4, 112, 96,
                    entry[0], entry[2],
                    pref.getInt(entry[0] + "," + entry[1] + "," + entry[2], 0) == 1,
                    false,
                    i1);
            // The current level's tile is tinted green; this overrides the dark tint of a locked
            // tile.
            if (i1 == Game.mScanUI.mField.mCurrentLevelIndex) {
                mIcons[i1].color(0.5f, 1f, 0.5f, 0.8f);
            }
            // entry[1] selects the tile picture; any value not listed falls back to frame 3.
            switch (entry[1]) {
                case 1:
                    mIcons[i1].setFrame(2);
                    break;
                case 2:
                    mIcons[i1].setFrame(6);
                    break;
                case 3:
                    mIcons[i1].setFrame(4);
                    break;
                case 4:
                    mIcons[i1].setFrame(5);
                    break;
                case 5:
                    mIcons[i1].setFrame(7);
                    break;
                case 6:
                    mIcons[i1].setFrame(8);
                    break;
                case 7:
                    mIcons[i1].setFrame(9);
                    break;
                case 8:
                    mIcons[i1].setFrame(10);
                    break;
                case 9:
                    mIcons[i1].setFrame(16);
                    break;
                case 10:
                    mIcons[i1].setFrame(12);
                    break;
                case 11:
                    mIcons[i1].setFrame(1);
                    break;
                case 12:
                    mIcons[i1].setFrame(11);
                    break;
                case 13:
                    mIcons[i1].setFrame(0);
                case 14:
                    mIcons[i1].setFrame(0);
                    break;
                case 15:
                    mIcons[i1].setFrame(13);
                    break;
                case 16:
                    mIcons[i1].setFrame(14);
                    break;
                case 17:
                    mIcons[i1].setFrame(15);
                    break;
                case 18:
                    mIcons[i1].setFrame(19);
                    break;
                case 19:
                    mIcons[i1].setFrame(17);
                    break;
                case 20:
                    mIcons[i1].setFrame(18);
                    break;
                default:
                    mIcons[i1].setFrame(3);
                    break;
            }
        }
        // Starts scrolled so that the current level's row is at the top; for example, index 12 is
        // row 2, giving -240*rScaleX before clamping.
        mIconsShift = -(Game.mScanUI.mField.mCurrentLevelIndex / 5) * 120 * AngleSurfaceView.rScaleX;
        trimShift();
    }

    @Override
    public void added() {
        // Runs on each add, so the opened flags and the highlight reflect the preferences at that
        // moment.
        width = AngleSurfaceView.roWidth;
        height = AngleSurfaceView.roHeight;
        initIcons();
        // bg[3] is negative, so height/2 + 384*0.6*rScaleX is the box's bottom edge; subtracting
        // two button heights puts the button just above that edge.
        btnSudoku.setPosition(width / 2f - btnSudoku.getWidth() / 2f,
                height / 2f - bg[3] * AngleSurfaceView.rScaleX * 0.6f - btnSudoku.getHeight() * 2);
    }

    private AngleVector mClickPosition = new AngleVector();

    @Override
    public boolean onTouchEvent(MotionEvent pEvent) {
        // Child objects such as btnSudoku get the event first; the method returns true either way,
        // so no touch reaches whatever lies under the overlay.
        if (!super.onTouchEvent(pEvent)) {
            doDraw = true;
            float width = bg[2] * AngleSurfaceView.rScaleX * 1.2f;
            float height = -bg[3] * AngleSurfaceView.rScaleX * 1.2f;
            float x = AngleSurfaceView.roWidth / 2f - width / 2f;
            float y = AngleSurfaceView.roHeight / 2f - height / 2f;
            // Only a press outside the box closes the overlay; a release outside it still falls
            // through to the tap and fling logic below.
            if ((pEvent.getX() < x || pEvent.getX() > x + width
                    || pEvent.getY() < y || pEvent.getY() > y + height)
                    && pEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (getParent() != null) {
                    getParent().removeObject(this);
                }
            } else if (pEvent.getAction() == MotionEvent.ACTION_UP) {
                isScrolling = false;
                // Classifies the release. Under 500 ms with more than 5 px of travel is a fling:
                // 100 px in 200 ms gives a speed of 100/200*40 = 20 px per step. Any other travel
                // over 5 px, or a hold of 500 ms or more, is a plain drag. Everything else is a
                // tap.
                int delta = (int) (SystemClock.uptimeMillis() - mSavedTime);
                float shiftY = pEvent.getY() - mClickPosition.mY;
                if (delta < 500 && Math.abs(shiftY) > 5) {
                    mScrollSpeedY = shiftY / delta * 40;
                } else if (Math.abs(shiftY) > 5 || delta >= 500) {
                    //to nothing
                } else {
                    // The hit test uses the rectangles set by the last draw; a tile that is off
                    // screen has h 0 and can never match.
                    for (Icon mIcon : mIcons) {
                        if (pEvent.getX() > mIcon.x && pEvent.getX() < mIcon.x + mIcon.w &&
                                pEvent.getY() > mIcon.y && pEvent.getY() < mIcon.y + mIcon.h) {
                            SharedPreferences pref = Game.pref;
                            // A locked tile that is not the "current_level" can be opened once per
                            // calendar day, under a key built from day, zero-based month and year.
                            // A second try that day vibrates and leaves the overlay open.
                            if (!mIcon.opened && pref.getInt("current_level", 0) != mIcon.level) {
                                Calendar c = Calendar.getInstance();
                                String date = "open_" + c.get(Calendar.DAY_OF_MONTH) + "_"
                                        + c.get(Calendar.MONTH) + "_"
                                        + c.get(Calendar.YEAR);
                                int value = pref.getInt(date, 0);
                                if (value > 0) {
                                    Game.vibrate(100);
                                    break;
                                } else {
                                    SharedPreferences.Editor e = pref.edit();
                                    e.putInt(date, value + 1);
                                    e.apply();
                                }
                            }
                            // The overlay is removed first, then the level chosen through the icon
                            // id is loaded.
                            if (getParent() != null) {
                                getParent().removeObject(this);
                            }
                            Game.mScanUI.mField.loadLevel(Game.mScanUI.mField.getLevel(mIcon.id));
                            break;
                        }
                    }
                }
            } else if (pEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // A new press stops any fling and records the start point, time and scroll for the
                // later move and up events.
                isScrolling = true;
                mScrollSpeedY = 0;
                mSavedTime = SystemClock.uptimeMillis();
                mClickPosition.set(pEvent.getX(), pEvent.getY());
                mSavedShift = mIconsShift;
            } else if (pEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // While dragging, the grid follows the finger one to one from where it was at the
                // press.
                mIconsShift = mSavedShift + pEvent.getY() - mClickPosition.mY;
                trimShift();
            }
        }
        return true;
    }

    /**
     * Needs mIcons to be built, so it is valid only after initIcons. The limit allows one row of
     * scroll per full group of five tiles; for example, 23 tiles give -4*120*rScaleX, which lets
     * the last row reach the top.
     */
    private void trimShift() {
        if (mIconsShift > 0)
            mIconsShift = 0;
        int max_shift = -(int) (120 * AngleSurfaceView.rScaleX * (mIcons.length / 5));
        if (mIconsShift < max_shift)
            mIconsShift = max_shift;
    }

    @Override
    public void draw(GL10 pGL) {
        // The box is centred; its shadow is drawn offset by a twentieth of the width and a tenth
        // of the height.
        float width = bg[2] * AngleSurfaceView.rScaleX * 1.2f;
        float height = 1.2f * (-bg[3] * AngleSurfaceView.rScaleX);
        float x = AngleSurfaceView.roWidth / 2f - width / 2f;
        float y = AngleSurfaceView.roHeight / 2f - height / 2f;
        G.draw(pGL, bgDark, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
        G.draw(pGL, bgShadow, x + width / 20f, y + height / 10f, width, height);
        G.draw(pGL, bg, x, y, width, height);
        int xx = 0;
        int yy = 0;

        // Tiles are 112x96 scaled, and rows are 120 apart, which leaves a gap. Margins of
        // 50*rScaleX at the top and bottom bound the band where tiles show.
        float offsetX = AngleSurfaceView.rScaleX * 112;
        float offsetY = AngleSurfaceView.rScaleX * 96;
        float shiftY = AngleSurfaceView.rScaleX * 120;
        float startX = x + width / 2f - 5 * offsetX / 2f;
        float startY = mIconsShift + y + AngleSurfaceView.rScaleX * 50;
        float topBorder = AngleSurfaceView.rScaleX * 50 + y;
        float bottomBorder = (y + height - AngleSurfaceView.rScaleX * 50);
        for (int i = 0; i < mIcons.length; i++) {
            float cX = xx * offsetX + startX;
            float cY = startY + yy * shiftY;
            mIcons[i].x = cX;
            mIcons[i].y = cY;
            mIcons[i].w = offsetX;
            mIcons[i].h = offsetY;
            xx++;
            if (xx == 5) {
                xx = 0;
                yy++;
            }
            // only icons that are at least partly inside the visible area are drawn, clipped at the borders
            if (!(cY + offsetY < topBorder
                    || cY > bottomBorder)) {
                // Applies the tile's own tint, which is dark and faint for locked tiles, before
                // drawing it.
                pGL.glColor4f(mIcons[i].r, mIcons[i].g, mIcons[i].b, mIcons[i].a);
                // The stored y and h are trimmed to the visible part so that taps in onTouchEvent
                // only hit what is on screen. Icons fully outside get no height, so no tap hits them.
                if (cY < topBorder) {
                    mIcons[i].y = topBorder;
                    mIcons[i].h = offsetY - (topBorder - cY);
                    G.draw(pGL, mIcons[i].frame_crops[mIcons[i].frame],
                            mIcons[i].x,
                            mIcons[i].y,
                            offsetX,
                            mIcons[i].h);
                } else if (cY + offsetY > bottomBorder) {
                    mIcons[i].y = cY;
                    mIcons[i].h = bottomBorder - cY;
                    G.draw(pGL, mIcons[i].frame_crops[mIcons[i].frame], cX,
                            cY,
                            mIcons[i].w,
                            mIcons[i].h);
                } else {
                    G.draw(pGL, mIcons[i].frame_crops[mIcons[i].frame], mIcons[i].x, mIcons[i].y, offsetX, offsetY);
                }
            } else {
                mIcons[i].h = 0;
            }
        }
        // Children such as btnSudoku are drawn last, so they appear on top of the tiles.
        super.draw(pGL);
    }

    @Override
    public void step(float pTimeDelta) {
        // Each step multiplies the speed by 0.94, ignoring pTimeDelta, and stops once it falls to
        // 0.2 or below. A speed of 20 lasts about 75 steps.
        if (!isScrolling && Math.abs(mScrollSpeedY) > 0.2f) {
            mScrollSpeedY *= 0.94f;
            mIconsShift += mScrollSpeedY;
            trimShift();
            doDraw = true;
        }
        super.step(pTimeDelta);
    }

    @Override
    public void itemPressed(int pId, SButton pButton) {
        // Id 0 comes from btnSudoku. That level is loaded through loadLevelExt, and the overlay is
        // removed after loading, unlike a tile tap.
        switch (pId) {
            case 0:
                Game.mScanUI.mField.loadLevelExt(Game.mScanUI.mField.getLevel(144));
                getParent().removeObject(this);
                break;
            default:
                break;
        }
    }

    /**
     * A tile: its texture frames, its tint, and the screen rectangle that the last draw wrote into
     * it.
     */
    class Icon {
        public float x;
        public float y;
        public float w = 1;
        public float h = 1;
        int[] crop = null;
        int frame = 0;
        boolean lightRender = false;
        public float scale = 1;
        int[][] frame_crops;
        float r = 1;
        float g = 1;
        float b = 1;
        float a = 1;
        String name;
        int rows, cols;
        public int id;
        AngleString aIconText;
        boolean opened;
        int seed;
        private int level;

        //cr = icon crop of icon on texture
        //name = animation name
        //rows = rows in texture;
        //cols = cols in texture;
        public Icon(int[] cr, String nm, int r, int c, float w, float h, int id, int seed, boolean
                opened, boolean isText, int level) {
            crop = cr;
            name = nm;
            rows = r;
            cols = c;
            this.id = id;
            this.w = w;
            this.h = h;
            this.opened = opened;
            this.seed = seed;
            this.level = level;
            if (isText) {
                aIconText = new AngleString(Game.mainFont, nm, 0, 0, 1);
                aIconText.color(0, 0, 0, 0.8f);
            }
            // crop[3] is negative, so cell_h comes out positive. The frames are stored row by row:
            // index y*cols+x. Each frame's second coordinate starts at crop[1]+crop[3]+cell_h and
            // grows by cell_h per row.
            int cell_w = crop[2] / cols;
            int cell_h = -crop[3] / rows;
            frame_crops = new int[rows * cols][4];
            for (int y = 0; y < rows; ++y) {
                for (int x = 0; x < cols; ++x) {
                    frame_crops[y * cols + x] = new int[]{crop[0] +
                            x * cell_w, crop[1] + crop[3] +
                            (y + 1) * cell_h, cell_w, -cell_h};
                }
            }
            // A locked tile is drawn near black at 0.3 alpha.
            if (!opened) {
                this.a = 0.3f;
                this.r = 0.1f;
                this.g = 0.1f;
                this.b = 0.1f;
            }
        }

        /**
         * With lightRender set, the blend switches to ONE, ONE_MINUS_SRC_ALPHA for this one draw
         * and then returns to SRC_ALPHA. Any exception from drawing is printed and swallowed.
         */
        public void draw(GL10 pGL) {
            if (lightRender) {
                pGL.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }
            pGL.glColor4f(r, g, b, a);
            try {
                G.draw(pGL, frame_crops[frame], x, y, w, h);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (lightRender) {
                pGL.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }
        }

        public void color(float r, float g, float b, float a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * The text label, created only when isText is set, is centred horizontally and placed a
         * fifth of the scaled height below the tile's bottom.
         */
        public void setPosition(float nx, float ny) {
            x = nx;
            y = ny;
            if (aIconText != null) {
                aIconText.mPosition.set(x + w * AngleSurfaceView.rScaleX / 2f,
                        y + h * AngleSurfaceView.rScaleX + (h * AngleSurfaceView.rScaleX * 0.2f));
            }
        }

        public void setFrame(int frame) {
            this.frame = frame;
        }
    }
}
