/*
 * Activity that boots the game. onCreate records static shared state (itself, resources, private
 * preferences, language, version), builds fonts and textures from the engine view's texture
 * engine, copies bundled data through DBUtil, then adds PuzzleUI to the view, creates Billing and
 * sets Ready. The statics let other classes reach the activity, the UI, the fonts and the textures
 * without passing references. Lifecycle calls forward to the field: resume starts it, pause stops
 * it, and destroy tears the UI down only when a level is loaded.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.Toast;

import com.angle.AngleActivity;
import com.angle.AngleFont;
import com.angle.AngleTexture;
import com.angle.AngleTextureEngine;
import com.obnevo.worldpuzzlefull.billing.Billing;

import java.io.IOException;
import java.util.Locale;

/**
 * The launcher activity: holds the game's shared state and hosts PuzzleUI on the engine view.
 */
public class Game extends AngleActivity {
    public static final String TAG = "WorldPuzzle";
    public static Game Instance;
    public static PuzzleUI mScanUI;
    public static Resources r;
    public static SharedPreferences pref;
    public static String lang;
    public static int mVersion;
    public static String mVersionName;
    /**
     * IV of the save file's AES cipher (DBUtil.encrypt and decrypt).
     */
    public static final byte[] IV = {7, 19, 3, 41, 11, 29, 5, 37, 13, 23, 2, 31, 17, 43, 47, 53};
    public static AngleFont mainFont;
    public static AngleFont mainBigFont;
    public static AngleTexture mUITexture;
    public static AngleTexture mUITexture2_1;
    public static AngleTexture mQuGearsTexture;
    public static boolean hasLowres;
    /**
     * Set at the very end of onCreate, once the UI and billing exist.
     */
    public static boolean Ready;
    /**
     * True between onPause and the next onResume.
     */
    public static boolean mPause;
    public static boolean mSettingsRun;
    public Billing mBilling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first so the static helpers below (vibrate, toastLong, DeviceID) work from here
        // on.
        Instance = this;
        r = getResources();
        pref = getPreferences(MODE_PRIVATE);
        lang = Locale.getDefault().getLanguage();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersion = info.versionCode;
            mVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DBUtil.postError(e);
        }
        // Fonts and textures come from the engine view's texture engine, so mGLSurfaceView must
        // already exist at this point.
        AngleTextureEngine engine = mGLSurfaceView.getTextureEngine();
        mainFont = new AngleFont(engine, Typeface.DEFAULT, 24);
        mainBigFont = new AngleFont(engine, Typeface.DEFAULT_BOLD, 48);
        mUITexture = engine.createTextureFromResourceId(R.drawable.ui);
        // No button draws from the second sheet yet, so it is the same picture.
        mUITexture2_1 = engine.createTextureFromResourceId(R.drawable.ui);
        mQuGearsTexture = engine.createTextureFromResourceId(R.drawable.qu_gears);
        try {
            // A failed copy is only reported; start-up carries on.
            DBUtil.copyBins(this);
        } catch (IOException e) {
            DBUtil.postError(e);
        }
        // Created after the fonts and textures, which its overlays such as About read from these
        // statics.
        mScanUI = new PuzzleUI(mGLSurfaceView, this);
        mGLSurfaceView.addObject(mScanUI);
        setContentView(mGLSurfaceView);
        mBilling = new Billing(this);
        Ready = true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // PuzzleUI gets the key first; the activity's own handling runs only when it declines.
        return mScanUI.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPause = false;
        // Both flags are cleared on every resume before the field restarts.
        mSettingsRun = false;
        Settings.initSettingsListener(this);
        mScanUI.mField.start();
    }

    @Override
    protected void onPause() {
        // Flag set and field stopped before super.onPause, the reverse of onResume's order.
        mPause = true;
        mScanUI.mField.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // destroy is only called once a level has been loaded.
        if (mScanUI.mField.mActualLevel != null) {
            mScanUI.destroy();
        }
        super.onDestroy();
    }

    public static boolean isRu() {
        return "ru".equals(lang);
    }

    public static void vibrate(int ms) {
        // Does nothing unless vibration is enabled in Settings.
        if (Settings.USE_VIBRO) {
            ((Vibrator) Instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
        }
    }

    public static void toastLong(final String text) {
        // Toasts must be made on the UI thread, so this can be called from other threads.
        Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Instance, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public boolean isOnline() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network counts as offline.
        return info != null && info.isConnected();
    }

    public static String DeviceID() {
        // Null before onCreate has set Instance.
        return Instance == null ? null
                : android.provider.Settings.Secure.getString(Instance.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }
}
