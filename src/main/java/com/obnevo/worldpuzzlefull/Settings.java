/*
 * Loads the sound, vibration and display flags from the app's default-named shared preferences
 * into static fields. It then applies the sound flag to music playback and performs any pending
 * forced level load.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings
{	
	public static boolean USE_VIBRO;
	public static boolean USE_SOUND;
	public static boolean USE_OLD_ADD = false;
	public static boolean HIDE_BUTTONS = false;

    public static void initSettingsListener(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        USE_VIBRO = sp.getBoolean("USE_VIBRO", true);
        USE_SOUND = sp.getBoolean("USE_SOUND", true);
        USE_OLD_ADD = sp.getBoolean("USE_OLD_ADD", false);
        HIDE_BUTTONS = sp.getBoolean("HIDE_BUTTONS", true);

        // If the music calls throw, the exception is dropped, so the forced-load check below still
        // runs.
        try
        {
            if (!USE_SOUND)
            {
                Game.mScanUI.mField.stopMusic();
            } else
            {
                Game.mScanUI.mField.fastplayRandomMusic();
            }
        } catch(Exception e)
        {

        }

        if (Game.Instance != null)
        {
            int force_load = Game.pref.getInt("force_load", -1);

            if (force_load > -1 && Game.mScanUI.mField.mActualLevel != null)
            {
                // force_load is reset to -1 before loading, so a value such as the 0 set by the
                // reset dialog triggers only one load.
                SharedPreferences.Editor ed = Game.pref.edit();
                ed.putInt("force_load", -1);

                ed.apply();

                Game.mScanUI.mField.mCurrentLevelIndex = force_load;
                Game.mScanUI.mField.loadLevel(Game.mScanUI.mField.getLevel(force_load));
            }
        }
    }


}
