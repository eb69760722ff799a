/*
 * Stand-in for the app-promotion wall SDK, which can't be had here. The wall has no apps to
 * promote: its count of new ones is 0, and show() honours the config, opening nothing when it is
 * disabled and otherwise marking the wall seen and telling the registered count listeners.
 */
package com.prisario.appwall;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class AppWallHelper {
    private static AppWallConfig config = new AppWallConfig();
    private static int newCount;

    public static void init(Context context, AppWallConfig wallConfig){
        config = wallConfig;
    }

    //The number of apps the user has not seen yet, as the badge shows it
    public static String getNewCount(Context context){
        return String.valueOf(newCount);
    }

    public static void show(Activity activity){
        if(config.debug){
            Log.d("AppWall", "show, enabled " + config.enabled + ", mode " + config.mode);
        }
        if(config.enabled){
            newCount = 0;
            AdCountManager.countChanged(getNewCount(activity));
        }
    }
}
