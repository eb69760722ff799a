/*
 * Stand-in for the usage statistics SDK, which can't be had here: it sends nothing and only logs
 * the screens the user opens and leaves.
 */
package com.stats.agent;

import android.content.Context;
import android.util.Log;

public class StatsHelper {
    public static void onResume(Context context){
        Log.d("Stats", "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context){
        Log.d("Stats", "pause " + context.getClass().getSimpleName());
    }
}
