package net.prisario.camera;

import android.app.Application;

public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static getters below read this field, so they work only after onCreate has run.
        instance = this;
    }

    //The width of the display in pixels
    public static int getScreenWidth(){
        return instance.getResources().getDisplayMetrics().widthPixels;
    }

    //The height of the display in pixels
    public static int getScreenHeight(){
        return instance.getResources().getDisplayMetrics().heightPixels;
    }
}
