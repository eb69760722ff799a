package net.prisario.engine.storage;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoFiles {
    //A new, uniquely named jpg in the public DCIM folder, or null when it can't be made
    public static File newPhotoFile(){
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            return null;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // When DCIM is missing and cannot be made, null is returned rather than a path that cannot
        // be written.
        if(!dir.isDirectory() && !dir.mkdirs()){
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        try {
            // createTempFile adds a unique part after the stamp, so two photos in one second get
            // different names; the file already exists, empty, on return.
            return File.createTempFile("IMG_" + stamp + "_", ".jpg", dir);
        } catch (IOException e) {
            return null;
        }
    }
}
