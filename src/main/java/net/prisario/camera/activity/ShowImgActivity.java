/*
 * Shows the photo another screen left in ImageSaver under "bitmap" and, when the intent carries
 * one, the path it was saved to.
 */
package net.prisario.camera.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.hot.mpopo.R;

import net.prisario.engine.camera.ImageSaver;

//Shows the photo just taken and where it was saved
public class ShowImgActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_img);
        ((ImageView) findViewById(R.id.iv_photo)).setImageBitmap(ImageSaver.get("bitmap"));
        String filePath = getIntent().getStringExtra("filePath");
        // With no "filePath" extra the text view keeps whatever the layout gives it.
        if(filePath != null){
            ((TextView) findViewById(R.id.tv_file_path)).setText(filePath);
        }
    }
}
