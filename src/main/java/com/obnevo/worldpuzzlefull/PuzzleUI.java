/*
 * Runs the game's main screen on the Angle UI framework. The constructor builds the play field and
 * the overlays, and surfaceChanged recreates the corner buttons and sets shouldStart, so the next
 * draw posts a start or continue prompt whose button queues LoadLevel. Each step animates the next
 * button and the auto-hiding corner buttons, then, under sync, carries out the single pending
 * GameAction and resets it to None. Key and touch events go first to open overlays or the modal
 * object, then to ScreenObject children.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleActivity;
import com.angle.AngleObject;
import com.angle.AngleSurfaceView;
import com.angle.AngleUI;

import javax.microedition.khronos.opengles.GL10;

/**
 * PuzzleUI implements the main game UI
 */
public class PuzzleUI  extends AngleUI implements IPressButton {

    /**
     * surfaceChanged sets shouldStart once the buttons exist, and hasStart makes draw post the
     * start prompt just once.
     */
    private boolean hasStart;
    private boolean shouldStart;

    /**
     * nb_pos counts down from 1 to 0 by timeDelta while the next button slides, and nb_show_hide
     * picks the direction.
     */
    float nb_pos;//next button position
    boolean nb_show_hide;

    public static int [] mAvailableScans;

    float trollShow;
    float trollShowHide;
    private float trollY;
    /**
     * step lowers this each frame, and below -120 it resets to 10 and forces a redraw, so one
     * happens about every 130 timeDelta units.
     */
    private float showAdText = -1;

    int [] addTextRu = new int [] {0, 162, 320, -30};
    int [] addTextEn = new int [] {0, 228, 320, -30};
    int [] addTroll = new int [] {0, 576, 208, -48};

    public FieldLayout mField = null;
    Dialog mDialog = null;
    public About mAboutDialog = null;
    Catalog mCatalog = null;
    AngleSurfaceView mGLSurfaceView;
    public boolean showWait = true;
    /**
     * bshift is the corner buttons' current offset: 0 is fully shown and buttonsMaxShift, a
     * negative value, is tucked away. buttonShow runs from 1 to 0 during a slide, and btnShow
     * tells whether that slide reveals or hides.
     */
    private boolean btnShow;
    private float buttonShow;
    private float buttonsMaxShift;
    private float bshift;
    private AudioManager audio;

    /**
     * action type for ui
     */
    public enum GameAction {
        @SuppressWarnings("hiding")
        None(0),
        /**load current level*/
        LoadLevel(1),
        /** clean level, set main mode */
        CloseLevel(2);
        
        public int id = 0;
        
        GameAction(int id){
            this.id = id;
        }
    };
    
    /**
     * The one pending action, read and reset to None by step.
     */
    private GameAction mSingleAction = GameAction.None;
    
    /**
     * step and setAction share this lock, so an action is never overwritten midway through being
     * handled.
     */
    public final Object sync = new Object();

    /**
     * Create new PuzzleUI
     * @param glSurfaceView Angle Surface View for that UI
     * @param context - current context
     */
    public PuzzleUI(AngleSurfaceView glSurfaceView, AngleActivity context) {
        super(context);
        mGLSurfaceView = glSurfaceView;
        ToolWait.init(mGLSurfaceView, context, this);
        // Nothing is drawn until an object or animation asks for it.
        doDraw = false;
        audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        
        mField = new FieldLayout();
        mDialog = new Dialog(mGLSurfaceView, mActivity, this);
        mAboutDialog = new About(mGLSurfaceView, mActivity);
        mCatalog = new Catalog(mGLSurfaceView, mActivity);
        Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // Starts the 30-second idle timer that step uses to auto-hide the corner buttons.
        lastButtonClick = System.currentTimeMillis();
        addObject(mField);
    }
    
    /**
     * Handle key press
     * @param event - KeyEvent
     */
    public boolean dispatchKeyEvent(KeyEvent event){
        // Volume, back and menu are handled here only while the field is attached.
        if(mField.getParent() != null){
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    return true;
                }else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    return true;
                }else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                    // Back closes the topmost overlay first, About then Catalog, and otherwise
                    // passes to the current level.
                    if(mAboutDialog.getParent() != null){
                        removeObject(mAboutDialog);
                    }else if(mCatalog.getParent() != null){
                        removeObject(mCatalog);    
                    }else {
                        if(mField != null && mField.mActualLevel != null)
                            mField.mActualLevel.back();
                    }
                    // Back also toggles hidden buttons: tucked and idle starts a reveal and resets
                    // the timer, and fully shown and idle starts a hide.
                    if(Settings.HIDE_BUTTONS){
                        if(bshift < 0 && buttonShow <= 0){
                            buttonShow = 1;
                            btnShow = true;
                            lastButtonClick = System.currentTimeMillis();
                        }else if(bshift == 0 && buttonShow <= 0){
                            buttonShow = 1;
                            btnShow = false;
                        }
                    }
                }
            }        
            
            // Back and menu are consumed on release, and menu opens SettingsActivity after
            // flagging mSettingsRun.
            if(event.getAction() != KeyEvent.ACTION_DOWN){
            	if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            		return true;
            	}else if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MENU){
                    Game.mSettingsRun = true;
                    Intent newActivity = new Intent(Game.Instance,SettingsActivity.class);
                    Game.Instance.startActivity(newActivity);
            		//Process menu button
                    return true;
            	}
            }
        }
        // Other keys go to the first ScreenObject child only, and its result is returned even when
        // false.
        for(AngleObject obj : mChilds){
            if(obj instanceof ScreenObject){
                return ((ScreenObject)obj).keyPressed(event);
            }
        }
        return false;
        
    }
    
    
    @Override
    public boolean hasDraw(){
        return doDraw || ToolWait.mInstance.hasDraw() || super.hasDraw();
    }
    /**
     * draw game menu
     */
    @Override
    public void draw(GL10 gl) {
        doDraw = false;
        // On the first draw the font texture is linked in a loop until it has a GL id. Low-res
        // mode is then chosen: a max texture of 2048 with width 480 gives true, while 2048 with
        // width 0 gives false.
        if(!loadFonts){
            long time = SystemClock.uptimeMillis();
            while(Game.mainFont.mTexture.mHWTextureID < 0)
                Game.mainFont.mTexture.linkToGL(gl);
            Log.d(Game.TAG, "Load Fonts : "+(SystemClock.uptimeMillis() - time));
            loadFonts = true;
            
            int [] texs = new int[1];
            gl.glGetIntegerv( GL10.GL_MAX_TEXTURE_SIZE, texs,0);
            Game.hasLowres = texs[0]<=1024 || AngleSurfaceView.roWidth <= 480 && AngleSurfaceView.roWidth > 0;
        }

        // The prompt reads "start" when current_level is 0 and "continue" otherwise, and its
        // button queues LoadLevel.
        if(shouldStart && !hasStart){
            hasStart = true;
            Game.Instance.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    ToolWait.show(
                            Game.r.getString(Game.pref.getInt("current_level", 0) == 0 ? R.string.start_game : R.string.continue_game),
                            null,
                            10,
                            new IPressButton() {
                                @Override
                                public void itemPressed(int id, SButton but) {
                                        setAction(PuzzleUI.GameAction.LoadLevel);
                                }
                            });
                }
            });
        }
        super.draw(gl);
        ToolWait.mInstance.draw(gl);
    }
    
    @Override
    public AngleObject addObject(AngleObject obj){
        // Every added object is marked so it shows on the next frame.
        obj.doDraw = true;
        return super.addObject(obj);
    }
    
    private boolean loadFonts = false;

    private long lastButtonClick;
    
    @Override
    public void surfaceChanged(){
        // Buttons are rebuilt only while no level is loaded, and the old ones are removed first so
        // they are not added twice.
        if(mField != null && mField.mActualLevel == null){
            if(btnReset != null){
                removeObject(btnReset);
                removeObject(btnExit);
                removeObject(btnHelp);
                removeObject(btnNext);
                removeObject(btnMenu);
            }
            btnReset = new SButton(SButton.RESET,1,this);
            // A button 96 wide gives a hidden shift of -64.
            buttonsMaxShift = -btnReset.getWidth()/1.5f;
            btnExit = new SButton(SButton.EXIT,2,this);
            btnHelp = new SButton(SButton.HELP,3,this);
            btnMenu = new SButton(SButton.MENU,4,this);
            btnNext = new SButton(Game.isRu() ? SButton.NEXT_RU : SButton.NEXT,5,this);
            // Parks the next button two heights above the top, beyond its hidden y of minus one
            // height.
            btnNext.setPosition(AngleSurfaceView.roWidth/2.0f - btnNext.getWidth()/2.0f, -btnNext.getHeight()*2);
            setButtonsPosition();
            addObject(btnReset);
            addObject(btnExit);
            addObject(btnHelp);
            addObject(btnNext);
            addObject(btnMenu);
            shouldStart = true;
        }
        super.surfaceChanged();
    }

    private void setButtonsPosition() {
        if(btnReset != null){
            // A negative bshift pushes each button outward past its corner.
            btnReset.setPosition(bshift, bshift);
            btnExit.setPosition(bshift, AngleSurfaceView.roHeight - btnExit.getHeight() - bshift);
            btnHelp.setPosition(AngleSurfaceView.roWidth - btnHelp.getWidth()-bshift, bshift);
            btnMenu.setPosition(AngleSurfaceView.roWidth - btnHelp.getWidth()-bshift, AngleSurfaceView.roHeight - btnMenu.getHeight() - bshift);
        }
        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // A modal object gets the touch first and can consume it.
        if(modal != null)
            if(((ScreenObject)modal).onTouchEvent(event)) 
                return true;

        // A three-finger touch on the device whose ID equals this fixed string skips ahead.
        // Touching the right half loads the next level. Touching the left half loads the next
        // entry with the same second field as the current one.
        if (event.getAction() == MotionEvent.ACTION_POINTER_3_DOWN && ("-367037743830344198".equals(Game.DeviceID()))) {
            if (event.getX() > AngleSurfaceView.roWidth / 2) {
                mField.loadNextLevelGo();
            } else {
                int[] current = mField.level_info[mField.mCurrentLevelIndex];
                for (int i = mField.mCurrentLevelIndex + 1; i < mField.level_info.length; i++) {
                    int[] entry = mField.level_info[i];
                    if (current[1] == entry[1]) {
                        mField.loadLevel(i);
                        break;
                    }
                }
            }
        }
        
        // Children are tried from last to first, so the topmost object claims the touch first.
        for(int i=mChilds.length-1;i>=0;i--){
            if(mChilds[i] != null && mChilds[i] instanceof ScreenObject){
                boolean r = ((ScreenObject)mChilds[i]).onTouchEvent(event);
                if(r) return r;
            }
        }
		return false;
    }
    
    /**
     * return current action
     * @return GameAction 
     */
    public GameAction getAction(){
        return mSingleAction;
    }
    
    /**
     * set current action
     * @param action
     */
    public void setAction(GameAction action){
        synchronized (sync) {
            mSingleAction = action;
        }
    }

    public boolean showTroll() {
        // Arms the effect only if over 60000 ms have passed since "last_troll_show", but does not
        // update that time itself.
        long time = Game.pref.getLong("last_troll_show", 0);
        if(System.currentTimeMillis() - time > 60000){
            trollShow = 5;
            trollY = AngleSurfaceView.roHeight;
            return true;
        }
        return false;
    }

    public void showButtons() {
        // Reveals the buttons only when they are tucked away and no slide is running.
        if(Settings.HIDE_BUTTONS)
            if(bshift < 0 && buttonShow <= 0){
                buttonShow = 1;
                btnShow = true;
                lastButtonClick = System.currentTimeMillis();
            }
    }

    public void showNextButton(boolean b){
        nb_show_hide = b;
        // Restarts the one-unit slide of the next button in the given direction.
        nb_pos = 1;
    }


    int count;
    long lastClick;

    @Override
    public void step(float timeDelta) {
        if(nb_pos > 0){
            nb_pos -= timeDelta;
            if(nb_pos < 0){
                nb_pos = 0;
            }
            // Showing moves y from minus one height to 0; at nb_pos 0.25, y is -0.25 heights.
            if (nb_show_hide) {
                btnNext.y = (1 - nb_pos) * btnNext.getHeight() - btnNext.getHeight();
            } else {
                btnNext.y = nb_pos * btnNext.getHeight() - btnNext.getHeight();
            }
            doDraw = true;
        }
        if(Settings.HIDE_BUTTONS){
            // Fully shown buttons hide themselves after 30000 ms without a button press.
            if(bshift == 0 && buttonShow <= 0){
                if(System.currentTimeMillis() - lastButtonClick > 30000){
                    btnShow = false;
                    buttonShow = 1;
                }
            }
            if(buttonShow > 0){
                // A slide lasts 0.5 timeDelta units.
                buttonShow -= timeDelta*2;
                if(btnShow){
                    bshift = buttonShow * buttonsMaxShift;
                }else{
                    bshift = (1-buttonShow) * buttonsMaxShift;
                }
                // Snaps to the exact end offset so the last partial step leaves no gap.
                if(buttonShow <= 0){
                    if(btnShow){
                        bshift = 0;
                    }else{
                        bshift = buttonsMaxShift;
                    }
                }
                setButtonsPosition();
            }
        }
        synchronized ( sync ){
            showAdText -= timeDelta;
            if(showAdText < -120f){
                showAdText = 10;
                doDraw = true;
            }
            // A null action is treated as None.
            if (mSingleAction == null) {
                mSingleAction = GameAction.None;
                super.step(timeDelta);
                return;
            }
            // The first action shows the wait overlay and stays queued until the next step.
            if(showWait){
                showWait = false;
                ToolWait.show();
                super.step(timeDelta);
                return;
            }
            // Until the game is ready, pending actions are dropped, not kept.
            if(!Game.Ready){
                mSingleAction = GameAction.None;
                super.step(timeDelta);
                return;
            }
            switch (mSingleAction) {
                case None:
                    break;
                case LoadLevel: {
                    loadState();
                    SharedPreferences pref = Game.pref;
                    int level = pref.getInt("current_level", 0);

                    // A level chosen in LevelsListPreference overrides current_level once. It is
                    // cleared to -1 before loading, and getLevel maps the stored value to a level
                    // index.
                    int force = pref.getInt("force_load", -1);
                    if (force > -1) {
                        SharedPreferences.Editor e = pref.edit();
                        e.putInt("force_load", -1);
                        e.apply();
                        level = mField.getLevel(force);
                    }
                    mField.loadLevel(level);
                    ToolWait.hide();
                }
                    break;
                case CloseLevel: {
                    // Progress is saved before the field is cleaned and level 0 reloaded.
                    saveState();
                    mField.clean();
                    mField.loadLevel(0);
                    ToolWait.hide();
                }
                    break;
                default:
                    break;
            }
            // Every handled action is consumed.
            mSingleAction = GameAction.None;
        }
        super.step(timeDelta);
    }

    public void showDialog(boolean show, String title, String msg, String positive, String negative, DialogInterface.OnClickListener listenerPositive, DialogInterface.OnClickListener listenerNegative){
        if(show){
            removeObject(mDialog);
            mDialog.setData(title, msg, positive, negative, listenerPositive, listenerNegative);
            addObject(mDialog);
        }else{
            removeObject(mDialog);
        }
    }
    

    public void itemPressed(int id,SButton but){
        lastButtonClick = System.currentTimeMillis();
        // Buttons 1 to 4 only reveal themselves when tapped while tucked away; id 5, the next
        // button, is exempt.
        if(id<5 && bshift < 0 && buttonShow <= 0){
            buttonShow = 1;
            btnShow = true;
            return;
        }
        switch (id) {
        case 1:{
            mField.resetLevel();
            // Each reset within 500 ms of the previous one adds to count. The 100th quick reset in
            // a row loads the next level, and any slower reset starts over from 0.
            if(System.currentTimeMillis() - lastClick < 500){
                count++;
            }else{
                count = 0;
            }
            lastClick = System.currentTimeMillis();
            if(count >= 100){
                count = 0;
                mField.loadNextLevelGo();
            }
        }
            break;
        case 2:{    
                addObject(mAboutDialog);
            
        }
            break;
        case 3:{
            if(mField.mActualLevel != null)
                mField.mActualLevel.showHelp();
        }
            break;
        case 4:{
                addObject(mCatalog);
        }
            break;
        case 5:{
            hideNextButton();
            mField.loadNextLevelGo();
        }
            break;
        default:
            break;
        }
    }

    public void hideNextButton() {
        // Stops any slide and parks the button off screen so a late step cannot move it back.
        nb_pos = 0;
        btnNext.y = -btnNext.getHeight() * 2;
    }

    SButton btnReset;
    SButton btnExit;
    SButton btnHelp;
    SButton btnMenu;
    SButton btnNext;

    public void destroy() {
        mField.destroy();
    }
    
    /**
     * LoadLevel calls this before choosing a level, so saved field data is in place first.
     */
    public void loadState(){
        mField.load();
    }

    public void saveState(){
        mField.save();
    }

}
