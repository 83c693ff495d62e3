/*
 * Builds a settings list of the levels the player has already unlocked and lets the player pick
 * one to jump to. init reads every "a,b,c" level string from DBUtil.getLevels. It keeps only those
 * whose whole string, used as a preference key, holds 1. Each kept level is labelled with its
 * level_names entry and the third field plus one, and its value is the first field. Confirming a
 * choice writes that value to "force_load" and finishes the settings screen, and PuzzleUI's
 * LoadLevel step picks it up once.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class LevelsListPreference extends ListPreference {

    public LevelsListPreference(Context context) {
        super(context);
        init();
    }

    public LevelsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Without a running game there are no preferences or resources to read, so the list keeps
        // whatever the framework set.
        if(Game.Instance == null) return;
        SharedPreferences pref = Game.pref;

        List<CharSequence> entries = new ArrayList<CharSequence>();
        List<CharSequence> entryValues = new ArrayList<CharSequence>();

        String[] levels = DBUtil.getLevels();
        int[][] level_info = new int[levels.length][3];
        int idx = 0;
        for(String s : levels) {
            String [] ss = s.split(",");
            // Each string must hold at least three comma-separated integers, or parsing throws.
            level_info[idx++] = new int[] {Integer.parseInt(ss[0]), Integer.parseInt(ss[1]), Integer.parseInt(ss[2])};
        }
        try {
            for (int j = 0; j < level_info.length; j++) {
                int[] info = level_info[j];
                if (pref.getInt(info[0] + "," + info[1] + "," + info[2], 0) == 1) {
                    // The second field indexes level_names, so a level "7,2,0" shows as the third
                    // name followed by " (1)".
                    entries.add(Game.r.getStringArray(R.array.level_names)[info[1]] + " (" + (info[2] + 1) + ")");
                    entryValues.add(info[0] + "");
                }
            }
        }catch (Resources.NotFoundException ex){
        }
        if(entries.size()>0) {
            CharSequence[] entr = new CharSequence[entries.size()];
            CharSequence[] entrV = new CharSequence[entryValues.size()];
            for (int i = 0; i < entries.size(); i++) {
                entr[i] = entries.get(i);
                entrV[i] = entryValues.get(i);
            }
            setEntries(entr);
            setEntryValues(entrV);
            setEnabled(true);
        }else{
            // With no unlocked levels the preference is disabled rather than showing an empty
            // dialog.
            setEnabled(false);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if(Game.Instance == null) return;
        if(positiveResult && getValue() != null) {
            int value = Integer.parseInt(getValue());
            SharedPreferences.Editor e = Game.pref.edit();
            e.putInt("force_load", value);
            e.apply();
            SettingsActivity.Instance.finish();

            // Rebuilds the entries so the list matches current progress.
            init();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return 0;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    }

    private void updatePreference(int newValue) {
    }
}
