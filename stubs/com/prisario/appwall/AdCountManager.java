/*
 * Stand-in for the app-promotion wall SDK's count listener, which can't be had here. See
 * AppWallHelper.
 */
package com.prisario.appwall;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdCountManager {
    public interface AdCountListener {
        void onCountChanged(String count);
    }

    private static final List<AdCountManager> registered = new ArrayList<AdCountManager>();
    private final AdCountListener listener;

    public AdCountManager(AdCountListener listener){
        this.listener = listener;
    }

    public void register(Context context){
        registered.add(this);
    }

    public void unregister(Context context){
        registered.remove(this);
    }

    static void countChanged(String count){
        for(AdCountManager manager : new ArrayList<AdCountManager>(registered)){
            manager.listener.onCountChanged(count);
        }
    }
}
