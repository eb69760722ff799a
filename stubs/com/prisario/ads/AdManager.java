/*
 * Stand-in for the ad SDK, which can't be had here: it loads and shows no ads. Leaving the app
 * through it runs the caller's exit action at once.
 */
package com.prisario.ads;

import android.app.Activity;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance(){
        return INSTANCE;
    }

    //Would load an ad for the activity; there is none to load
    public void prepare(Activity activity, int placement, int timeoutMillis){
    }

    //Would show an exit ad first; with none, the exit action runs now
    public void showOnExit(Activity activity, Runnable onExit){
        onExit.run();
    }
}
