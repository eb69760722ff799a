package net.prisario.engine.camera;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

//Keeps bitmaps in memory to hand them to the next screen
public class ImageSaver {
    private static final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    public static synchronized void save(String key, Bitmap bitmap){
        // Replaces any bitmap under the key; entries are never removed, so each bitmap stays
        // referenced.
        bitmaps.put(key, bitmap);
    }

    public static synchronized Bitmap get(String key){
        return bitmaps.get(key);
    }
}
