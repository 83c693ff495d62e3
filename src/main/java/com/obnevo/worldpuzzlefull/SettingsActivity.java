/*
 * Preference screen built from R.xml.preferences, with entries that save or load state through
 * DBUtil and an entry that resets progress after a confirmation dialog. The reset clears stored
 * level results and sets force_load and current_level to 0, which Settings.initSettingsListener
 * later turns into loading level 0. A second dialog id shows a caller-supplied title and message.
 */
package com.obnevo.worldpuzzlefull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.io.File;

public class SettingsActivity extends PreferenceActivity {
	
	/**
	 * The most recently created instance, used by the reset dialog to close the screen.
	 */
	public static SettingsActivity Instance;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        Instance = this;
    }

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if ("RESET".equals(preference.getKey()))
			showDialog(100);
		else if ("SAVE".equals(preference.getKey()))
			DBUtil.saveState();
		else if ("LOAD".equals(preference.getKey()))
			DBUtil.loadState();
		// Every click, handled here or not, is still passed on to the default handling.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
    protected Dialog onCreateDialog(int id)
	{
		Resources r = getResources();
		AlertDialog.Builder newBuilder;
		
		switch (id)
		{
		case 100: // reset progress
			newBuilder = new AlertDialog.Builder(this).
				setTitle(Game.r.getString(R.string.warning)).
				setMessage(Game.r.getString(R.string.reset_text_info)).
				setPositiveButton(r.getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
                        // Each level string must hold at least three comma-separated integers, or
                        // the parsing throws. The key removed is rebuilt from those numbers, so
                        // "1,2,3" removes the key "1,2,3".
                        String[] allLevels = DBUtil.getLevels();
                        int[][] levels = new int[allLevels.length][3];

                        int i = 0;
                        for (String s : allLevels)
                        {
                            String[] vars = s.split(",");
                            levels[i] = new int[]{ Integer.parseInt(vars[0]), Integer.parseInt(vars[1]), Integer.parseInt(vars[2])};
                            i++;
                        }

                        SharedPreferences.Editor edit = Game.pref.edit();

                        for (int[] level : levels)
                        {
                            edit.remove("" + level[0] + "," + level[1] + "," + level[2]);
                        }

                        edit.putInt("force_load", 0);
                        edit.putInt("current_level", 0);
                        edit.apply();

						Instance.finish();
					}
				}).setNegativeButton(r.getString(R.string.no), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {	
					}
				});
			
			return newBuilder.create();
			
		case 101: // info message
			newBuilder = new AlertDialog.Builder(this).
			setTitle(dialogTitle).
			setMessage(dialogMessage).
			setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{

				}
			});

		return newBuilder.create();
		}

		return null;
    }

    protected void showOldDialog(int id, String name, String message)
    {
        // showDialog reuses a dialog already created for the same id, so that dialog is removed
        // first; this makes onCreateDialog build it again with the new title and message.
        this.removeDialog(id);

        dialogTitle = name;
        dialogMessage = message;

        this.showDialog(id);
    }

    void DeleteRecursive(File fileOrDirectory) {
        // Children are deleted depth-first before their directory, because File.delete does not
        // remove a non-empty directory.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    private String dialogTitle;
    private String dialogMessage;
}
