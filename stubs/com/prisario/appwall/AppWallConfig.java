/*
 * Stand-in for the app-promotion wall SDK's settings, which can't be had here. See AppWallHelper.
 */
package com.prisario.appwall;

public class AppWallConfig {
    boolean enabled = true;
    int mode;
    boolean debug;

    public AppWallConfig setEnabled(boolean enabled){
        this.enabled = enabled;
        return this;
    }

    public AppWallConfig setMode(int mode){
        this.mode = mode;
        return this;
    }

    public AppWallConfig setDebug(boolean debug){
        this.debug = debug;
        return this;
    }
}
