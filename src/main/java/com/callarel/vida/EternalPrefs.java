/*
 * Holds a counter in its own private preferences file so it can limit how often the double-exit
 * toast appears.
 */
package com.callarel.vida;

import android.content.Context;
import android.content.SharedPreferences;

public class EternalPrefs {

    private static SharedPreferences prefs = null;

    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = VidaApp.getInstance().getSharedPreferences("com.callarel.vida.pref.eternal", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    // the toast is shown for the first four calls only
    public static boolean shouldShowDoubleExitToast() {
        // The count is read, checked, then incremented and committed. At a stored 3 the check
        // passes, 4 is written, and the method returns true. The next call reads 4 and returns
        // false without writing.
        int count = getPrefs().getInt("com.callarel.vida.pref.eternal.double_exit_toast", 0);
        if (count > 3) return false;
        getPrefs().edit().putInt("com.callarel.vida.pref.eternal.double_exit_toast", ++count).commit();
        return true;
    }
}
