/*
 * Runs a colour-cycling grid puzzle with three colours on a grid that defaults to 3 by 3. Touching
 * a cell advances the colour of a group of cells, and the level is won when every cell shows
 * colour 0. load() builds one sprite per colour and cell in mSourceGrid, then mixPuzzle()
 * scrambles the solved board with random presses, and mSprite holds the sprite shown in each cell.
 * A touch fills mSpriteChangeTo with next-colour sprites; draw() fades them in, and step() commits
 * them to mSprite when fadeTime runs out, then checks for a win.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;
import com.obnevo.worldpuzzlefull.util.ISpriteTouch;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class NineSquareLevel extends BaseLevel implements ISpriteTouch {

    public NineSquareLevel(int id, int seed, FieldLayout layout, Properties props) {
        super(id, seed, 3, layout, props);
        // Field initializers run after super() returns, so colors already reads 3 here and both
        // source arrays get one slot per colour.
        int colors = this.colors;
        mSources = new Sprite[colors];
        mHighResSources = new Sprite[colors];
    }

    /**
     * rows and cols are replaced in load() from the properties; these defaults matter only before
     * that.
     */
    int rows = 3;
    int cols = 3;
    int colors = 3;
    class NineSprite extends Sprite{
        public NineSprite(Sprite sp, int id, BaseLevel parent) {
            super(sp.crop, sp.name, sp.rows, sp.cols, sp.w, sp.h, id, parent);
        }

        /**
         * color is the first index into mSourceGrid and col, row give the cell, so a sprite sits
         * at mSourceGrid[color][col + row * cols].
         */
        int color, col, row;
    }

    int[][] mGrid;
    NineSprite[][] mSprite;
    /**
     * Indexed by x + cols * y, with up to five {x, y} cells per entry and null slots skipped;
     * stays null unless some rl: property exists.
     */
    int[][][] mRelations;
    /**
     * Indexed [colour][col + row * cols]; mSprite and mSpriteChangeTo point only at these sprites,
     * which lets winCheck compare by reference.
     */
    NineSprite[][] mSourceGrid;
    /**
     * Non-null only while a press fades in, holding the new sprite for each affected cell and null
     * elsewhere.
     */
    NineSprite[][] mSpriteChangeTo;
    Sprite[] mSources;
    Sprite[] mHighResSources;

    int dataImage;
    private boolean initHiRes;

    @Override
    public void draw(GL10 gl) {
        // Skips drawing until the grid exists and the base level's load flag is set.
        if(mSprite == null || mSprite[0][0] == null || !load){
            return;
        }
        G.bindTexture(mDataTexture, gl, gl.GL_LINEAR);
        // This runs only on the first draw after the texture is bound. With the 2048-wide texture
        // of data set 0, the cells in the level are taken out, rebuilt from the high-res sprites
        // and shuffled again.
        if (!initHiRes) {
            if (dataImage == 0 && mDataTexture.mWidth == 2048) {
                for(int i = 0; i < cols; i++)
                    for(int j = 0; j < rows; j++)
                        removeSprite(mSprite[i][j]);
                initSourceGrid(mHighResSources);
                mixPuzzle();
            }
            initHiRes = true;
        }
        gl.glColor4f(1, 1, 1, 1);
        for(int i = 0; i < rows; i++){
            for(int j = 0; j < cols; j++){
                mSprite[j][i].draw(gl);
            }
        }

        super.draw(gl);

        if(mSpriteChangeTo != null){
            for(int i = 0; i < cols; i++){
                for(int j = 0; j < rows; j++){
                    if(mSpriteChangeTo[i][j] != null){
                        // fadeTime falls from 1 to 0 in step(), so the new sprite's alpha rises
                        // over the old one; 0.25 s after a touch fadeTime is 0.75 and alpha is
                        // 0.25.
                        mSpriteChangeTo[i][j].a = 1.0f - fadeTime;
                        mSpriteChangeTo[i][j].draw(gl);
                    }
                }
            }
        }
    }

    float fadeTime;
    @Override
    public void step(float deltaTimeSecond) {
        if (fadeTime > 0) {
            fadeTime -= deltaTimeSecond;
            // Changes are committed only when the fade ends: each affected cell's old sprite
            // leaves the scene and the new one replaces it in mSprite before the win check reads
            // the board.
            if (fadeTime <= 0){
                for(int i = 0; i < cols; i++){
                    for(int j = 0; j < rows; j++){
                        if(mSpriteChangeTo[i][j] != null){
                            removeSprite(mSprite[i][j]);
                            addSprite(mSpriteChangeTo[i][j]);
                            mSprite[i][j] = mSpriteChangeTo[i][j];
                        }
                    }
                }
                mSpriteChangeTo = null;
                winCheck();
            }
            doDraw = true;
        }
        super.step(deltaTimeSecond);
    }

    /**
     * Solved when every cell shows the colour-0 sprite of its own position; the loops stop at the
     * first mismatch, and a win calls loadNextLevel() at once.
     */
    private void winCheck(){
        boolean win = true;
        for(int i = 0; i < rows && win; i++){
            for(int j = 0; j < cols && win; j++){
                if(mSprite[j][i] != mSourceGrid[0][i*cols+j]){
                    win = false;
                }
            }
        }

        if(win) {
            mParent.loadNextLevel();
        }
    }

    @Override
    public boolean load() {

        if(super.load()) {
            try {
                // A missing key gives 0; a parse failure is swallowed and dataImage keeps its
                // earlier value. Values other than 0 and 1 load no texture here.
                dataImage = p.containsKey("DataImage") ? Integer.parseInt(p.getProperty("DataImage")) : 0;
            }catch (Exception ex){}

            if (dataImage == 0) {
                mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_3);
            } else if (dataImage == 1) {
                mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_3_1);
            }

            String scols = p.getProperty("cols");
            String srows = p.getProperty("rows");
            // Both default to 3 and must be read before the arrays below, which are sized from
            // them.
            cols = (scols != null ? Integer.parseInt(scols) : 3);
            rows = (srows != null ? Integer.parseInt(srows) : 3);

            mSourceGrid = new NineSprite[colors][rows*cols];
            mSprite = new NineSprite[cols][rows];
            mGrid = new int[cols][rows];

            mSources[0] = getSpriteByName("bg1");
            mSources[1] = getSpriteByName("bg2");
            mSources[2] = getSpriteByName("bg3");
            // High-res sprites are looked up only when the properties declare sp:bg1_high;
            // otherwise mHighResSources stays all null.
            boolean hiresSprite = p.containsKey("sp:bg1_high");
            if(hiresSprite) {
                mHighResSources[0] = getSpriteByName("bg1_high");
                mHighResSources[1] = getSpriteByName("bg2_high");
                mHighResSources[2] = getSpriteByName("bg3_high");
            }

            // Fails the load when a colour has no sprite of its own and bg1 is missing too.
            if(!initSourceGrid(mSources)) {
                return false;
            }

            // "rl:x,y" = "x1,y1;x2,y2;..." overrides which cells toggle when (x,y) is touched
            Enumeration<Object> keys = p.keys();
            while (keys.hasMoreElements()) {
                String k = keys.nextElement().toString();
                if (k.toLowerCase().startsWith("rl:")) {
                    if (mRelations == null) {
                        mRelations = new int[rows * cols][5][2];
                    }
                    // For key rl:1,0 with value 1,0;0,0;2,0, slot 1 becomes
                    // {1,0},{0,0},{2,0},null,null, so touching the top middle cell changes the
                    // whole top row. The five slots are cleared first, and a value may list at
                    // most five cells.
                    String cellText = k.split(":")[1];
                    String[] coords = cellText.split(",");
                    int x = Integer.parseInt(coords[0]);
                    int y = Integer.parseInt(coords[1]);
                    coords = p.get(k).toString().split(";");

                    for (int i = 0; i < 5; i++) {
                        mRelations[x + cols * y][i] = null;
                    }
                    for (int i = 0; i < coords.length; i++) {
                        String[] vals = coords[i].split(",");
                        int x1 = Integer.parseInt(vals[0]);
                        int y1 = Integer.parseInt(vals[1]);
                        mRelations[x + cols * y][i] = new int[]{x1, y1};
                    }
                }
            }
            mixPuzzle();
        }

        // Runs even when the base load fails; then the grid is never built and draw() keeps
        // returning early.
        SCALE_MODE = 1;
        mParent.SetScaleMode(ScaleMode.FixedScreen);
        return true;
    }

    /**
     * Returns false only when both source[c] and source[0] are null.
     */
    private boolean initSourceGrid(Sprite[] source){
        for(int c = 0; c < colors; c++) {
            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < rows; j++) {
                    Sprite r = source[c] == null ? source[0] : source[c];
                    if(r == null){
                        return false;
                    }
                    NineSprite s = new NineSprite(r, 0, this);
                    mSourceGrid[c][i+j*cols] = s;
                    // Cell (i, j) sits at (i * w, j * h) and shows frame j * cols + i, so the
                    // bottom right cell of a 3 by 3 grid uses frame 8.
                    s.x = i * r.w;
                    s.y = j * r.h;
                    s.col = i;
                    s.row = j;
                    s.color = c;
                    // without a dedicated sprite, tint the first one
                    if(source[c] == null){
                        // Colour 1 keeps only its red channel and colour 2 only green, while
                        // colour 0 keeps the sprite as drawn.
                        if(c == 1){
                            s.b = 0;
                            s.g = 0;
                        }else if(c == 2) {
                            s.b = 0;
                            s.r = 0;
                        }
                    }
                    s.setFrame(j * cols + i);
                    s.setTouchListener(this);
                }
            }
        }
        return true;
    }

    @Override
    public void reloadTextures() {
        // Picks the same data set load() chose; any other dataImage value leaves mDataTexture as
        // it was.
        if (dataImage == 0) {
            mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_3);
        } else if (dataImage == 1) {
            mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_3_1);
        }
    }

    @Override
    public void release() {
        Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
    }

    private void mixPuzzle() {
        for(int c = 0; c < colors; c++) {
            for(int i = 0; i < rows*cols; i++) {
                // Every source sprite leaves the scene first, so only the ones chosen below are
                // added back.
                removeSprite(mSourceGrid[c][i]);
            }
        }
        // Starts from the solved board with every cell on colour 0.
        for(int i = 0; i < rows; i++) {
            for(int j = 0; j < cols; j++) {
                mSprite[j][i] = mSourceGrid[0][i*cols+j];
            }
        }

        // Applies 100 random presses using the rule a touch uses, seeded from the clock so each
        // load differs. With three colours, pressing one cell three times returns its group to
        // where it was, so every scrambled board can be solved.
        Random rnd = new Random(new Date().getTime());
        int X0, Y0;
        NineSprite[] list;
        for(int i = 0; i < 100; i++) {
            X0 = rnd.nextInt(cols);
            Y0 = rnd.nextInt(rows);
            list = getChangeSprites(X0, Y0);
            for (NineSprite s : list) {
                if(s != null) {
                    // Adds one to the colour and wraps, so colour 2 becomes 0 with three colours.
                    int c = mSprite[s.col][s.row].color + 1;
                    if (c >= colors) {
                        c = 0;
                    }
                    mSprite[s.col][s.row] = mSourceGrid[c][s.col + s.row * cols];
                }
            }
        }
        for(int i = 0; i < rows; i++) {
            for(int j = 0; j < cols; j++) {
                addSprite(mSprite[j][i]);
            }
        }
    }

    @Override
    public boolean onTouchEvent(int action, float x, float y, float x2, float y2, int pointerCount, Sprite source) {
        if(action == MotionEvent.ACTION_DOWN){
            return true;
        }else if(action == MotionEvent.ACTION_UP) {
            // A release is ignored while an earlier press is still fading, so two changes never
            // overlap.
            if(mSpriteChangeTo != null){
                return false;
            }
            NineSprite s = (NineSprite)source;
            int X0 = s.col;
            int Y0 = s.row;
            mSpriteChangeTo = new NineSprite[cols][rows];
            NineSprite[] list = getChangeSprites(X0, Y0);
            for(NineSprite s1 : list){
               if(s1 != null){
                   int c = mSprite[s1.col][s1.row].color+1;
                   if(c >= colors){
                       c = 0;
                   }
                   mSpriteChangeTo[s1.col][s1.row] = mSourceGrid[c][s1.col + s1.row*cols];
               }
            }
            // Starts the one-second fade that step() counts down before committing the change.
            fadeTime = 1.0f;
        }
        return false;
    }

    private NineSprite[] getChangeSprites(int X0, int Y0){
        // Five slots fit the touched cell plus four neighbours; unused slots stay null and callers
        // skip them.
        NineSprite[] list = new NineSprite[5];

        if(mRelations != null){
            // With a relation table, only the listed cells change, and the touched cell is
            // included only if listed. Null slots are skipped, so the list fills from the front.
            int[][] rel = mRelations[X0+Y0*cols];
            int j = 0;
            for(int i = 0; i < 5; i++){
                if(rel[i] != null){
                    list[j] = mSprite[rel[i][0]][rel[i][1]];
                    j++;
                }
            }
            return list;
        }
        // Without a table the touched cell comes first. An edge cell that is not a corner changes
        // with every other cell on that edge; corners and inner cells change with their orthogonal
        // neighbours. On 3 by 3, touching (0,1) changes the whole left column, and touching (1,1)
        // changes the centre and its four neighbours.
        list[0] = mSprite[X0][Y0];
        int j = 1;
        if(X0 == 0 && Y0 < rows-1 && Y0 > 0){
            for(int i = 0; i < rows; i++){
                if(i != Y0){
                    list[j] = mSprite[0][i];
                    j++;
                }
            }
        }else if(X0 == cols-1 && Y0 < rows-1 && Y0 > 0){
            j = 1;
            for(int i = 0; i < rows; i++){
                if(i != Y0){
                    list[j] = mSprite[cols - 1][i];
                    j++;
                }
            }
        }else if(Y0 == 0 && X0 < cols-1 && X0 > 0){
            for(int i = 0; i < cols; i++){
                if(i != X0){
                    list[j] = mSprite[i][0];
                    j++;
                }
            }
        }else if(Y0 == rows-1 && X0 < cols-1 && X0 > 0){
            j = 1;
            for(int i = 0; i < cols; i++){
                if(i != X0){
                    list[j] = mSprite[i][rows - 1];
                    j++;
                }
            }
        }else {
            if (X0 > 0) {
                list[j] = mSprite[X0 - 1][Y0];
                j++;
            }
            if (X0 < cols - 1) {
                list[j] = mSprite[X0 + 1][Y0];
                j++;
            }
            if (Y0 > 0) {
                list[j] = mSprite[X0][Y0 - 1];
                j++;
            }
            if (Y0 < rows - 1) {
                list[j] = mSprite[X0][Y0 + 1];
                j++;
            }
        }
        return list;
    }
}
