package net.prisario.camera.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.hot.mpopo.R;

import net.prisario.effect.FilterSettings;
import net.prisario.effect.RateHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {
    static final int RED = Color.rgb(200, 40, 40), BLUE = Color.rgb(40, 120, 200);

    /** A camera that hands a real 80 x 60 JPEG, red in its top left quarter, and zooms to maxZoom. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static int maxZoom;
        @RealObject Camera camera;

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if(maxZoom > 0 && !parameters.isZoomSupported()){
                parameters.set("zoom-supported", "true");
                parameters.set("max-zoom", maxZoom);
            }
            return parameters;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(BLUE);
            for(int y = 0; y < 30; y++){
                for(int x = 0; x < 40; x++){
                    bitmap.setPixel(x, y, RED);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    private CameraActivity activity;
    private ActivityController<CameraActivity> controller;

    @Before
    public void setUp() {
        JpegCamera.maxZoom = 0;
        CameraActivity.rotationAngle = 0;
        RateHelper.rateIndex = 0;
        FilterSettings.applyFilter(null, 0, false, false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private CameraActivity start(int cameras) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        if(cameras > 1){
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            front.orientation = 270;
            ShadowCamera.addCameraInfo(1, front);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(CameraActivity.class, launch).setup();
        activity = controller.get();
        idle(0);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private Camera camera() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraRenderer"), "camera");
    }

    private void assertIcon(int res, int buttonId) {
        assertSame(activity.getDrawable(res).getConstantState(),
                ((ImageButton) view(buttonId)).getDrawable().getConstantState());
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view(R.id.glsurfaceview_camera).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The intent of the next started activity, waiting for the photo's work off the UI thread. */
    private Intent nextStarted() throws InterruptedException {
        Intent intent = null;
        for(int i = 0; i < 500 && intent == null; i++){
            Thread.sleep(10);
            idle(0);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** Presses the shutter as if the 2 s cooldown had passed, and reads the saved photo. */
    private Bitmap shoot() throws Exception {
        ReflectionHelpers.setField(activity, "lastCaptureTime", 0L);
        click(R.id.ivShutter);
        Intent shown = nextStarted();
        assertEquals(ShowImgActivity.class.getName(), shown.getComponent().getClassName());
        return decode(shown.getStringExtra("filePath"));
    }

    private static Bitmap decode(String path) throws java.io.IOException {
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 30);
        assertEquals(Color.green(expected), Color.green(actual), 30);
        assertEquals(Color.blue(expected), Color.blue(actual), 30);
    }

    private static int brightness(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    private TabLayout tabs() {
        return (TabLayout) view(R.id.tab_filter_list);
    }

    private static int tabIconWidth(TabLayout tabs) {
        return tabs.getTabAt(0).getCustomView().findViewById(android.R.id.icon).getLayoutParams().width;
    }

    @Test
    public void startsSmallLayoutWithFilterTabsAndCameraSwitch() {
        start(2);
        assertEquals(25, tabs().getTabCount());
        assertEquals(activity.getString(R.string.filter_beauty), tabs().getTabAt(1).getText());
        assertEquals(40, tabIconWidth(tabs()));
        assertEquals(View.VISIBLE, view(R.id.switch_camera).getVisibility());
    }

    @Test
    public void oneCameraHidesTheSwitch() {
        start(1);
        assertEquals(View.GONE, view(R.id.switch_camera).getVisibility());
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-mdpi")
    public void sevenInchScreenGetsTheXlLayout() {
        start(2);
        assertEquals(64, tabIconWidth(tabs()));
    }

    @Test
    public void galleryButtonOpensTheGallery() {
        start(2);
        click(R.id.btn_camera_album);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_APP_GALLERY));
    }

    @Test
    public void filterButtonSlidesTheStripAndTabsApplyTheirFilter() throws Exception {
        start(2);
        click(R.id.btn_camera_filter);
        idle(200);
        assertTrue(tabs().getTranslationY() < -tabs().getHeight());
        click(R.id.btn_camera_filter);
        idle(200);
        assertEquals(0f, tabs().getTranslationY(), 0f);

        tabs().getTabAt(5).select();
        assertEquals(5, FilterSettings.getFilter());
        int pixel = shoot().getPixel(10, 60);
        assertEquals(Color.red(pixel), Color.blue(pixel), 4);
    }

    @Test
    public void backClosesTheStripThenLeavesThroughTheAdManager() {
        start(2);
        click(R.id.btn_camera_filter);
        idle(200);
        activity.onBackPressed();
        idle(200);
        assertEquals(0f, tabs().getTranslationY(), 0f);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appWallButtonAndCountRunThroughTheWall() {
        start(2);
        TextView count = (TextView) view(R.id.adv_num);
        assertEquals("0", count.getText().toString());
        click(R.id.btn_appwall);
        assertEquals("0", count.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shutterSavesTheUprightPhotoAndShowsIt() throws Exception {
        start(1);
        click(R.id.ivShutter);
        assertEquals(View.VISIBLE, view(R.id.pb_taking_pic).getVisibility());
        Intent shown = nextStarted();
        String path = shown.getStringExtra("filePath");
        Bitmap saved = decode(path);
        // The back sensor is turned 90 degrees: the red top left of the frame ends top right
        assertEquals(60, saved.getWidth());
        assertEquals(80, saved.getHeight());
        assertColor(RED, saved.getPixel(45, 20));
        assertColor(BLUE, saved.getPixel(15, 20));
        assertEquals(View.GONE, view(R.id.pb_taking_pic).getVisibility());

        click(R.id.ivShutter);
        assertNull(nextStarted());

        ShowImgActivity showImg = Robolectric.buildActivity(ShowImgActivity.class, shown).setup().get();
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) ((ImageView) showImg
                .findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
        assertColor(saved.getPixel(45, 20), bitmap.getPixel(45, 20));
        assertEquals(path, ((TextView) showImg.findViewById(R.id.tv_file_path)).getText().toString());
    }

    @Test
    public void frontPhotoIsMirroredAndNoFileWhenDcimCannotBeMade() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start(2);
        click(R.id.ivShutter);
        Intent shown = nextStarted();
        assertNull(shown.getStringExtra("filePath"));
        // The front sensor is turned 270 degrees and the picture mirrored: red ends bottom right
        Bitmap photo = net.prisario.engine.camera.ImageSaver.get("bitmap");
        assertColor(RED, photo.getPixel(45, 60));
        assertColor(BLUE, photo.getPixel(15, 60));
        assertColor(BLUE, photo.getPixel(45, 20));
    }

    @Test
    public void selfTimerStepsAndCountsDownBeforeThePhoto() throws Exception {
        start(2);
        int[] icons = {R.drawable.icon_timer2, R.drawable.icon_timer5, R.drawable.icon_timer10,
                R.drawable.icon_timer, R.drawable.icon_timer2};
        for(int icon : icons){
            click(R.id.iv_delay);
            assertIcon(icon, R.id.iv_delay);
        }
        TextView counter = (TextView) view(R.id.tv_counting_down);
        click(R.id.ivShutter);
        idle(0);
        assertEquals("2", counter.getText().toString());
        click(R.id.ivShutter);
        assertEquals(activity.getString(R.string.count_down), ShadowToast.getTextOfLatestToast());
        idle(1000);
        assertEquals("1", counter.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(1000);
        assertEquals(View.GONE, counter.getVisibility());
        assertNotNull(nextStarted());
    }

    @Test
    public void verticalDragsStepTheZoomWithinItsRange() {
        JpegCamera.maxZoom = 4;
        start(2);
        android.widget.SeekBar bar = (android.widget.SeekBar) view(R.id.vsb);
        assertEquals(2, bar.getProgress());
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_MOVE, 100, 250);
        assertEquals(2, camera().getParameters().getZoom());
        for(int y = 230; y > 0; y -= 70){
            touch(MotionEvent.ACTION_MOVE, 100, y);
        }
        assertEquals(4, camera().getParameters().getZoom());
        assertEquals(4, bar.getProgress());
        for(int y = 90; y < 600; y += 70){
            touch(MotionEvent.ACTION_MOVE, 100, y);
        }
        assertEquals(0, camera().getParameters().getZoom());
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void cameraWithoutZoomHasNoZoomBar() {
        start(2);
        assertEquals(View.GONE, view(R.id.vsb).getVisibility());
    }

    @Test
    public void touchShowsTheZoomBarWhichFadesAfterTwoSeconds() {
        JpegCamera.maxZoom = 4;
        start(2);
        View bar = view(R.id.vsb);
        assertEquals(0f, bar.getAlpha(), 0f);
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_UP, 100, 300);
        assertEquals(1f, bar.getAlpha(), 0f);
        idle(1900);
        assertEquals(1f, bar.getAlpha(), 0f);
        idle(1500);
        assertEquals(0f, bar.getAlpha(), 0f);
    }

    @Test
    public void switchCameraTogglesPreviewsAndIsRemembered() {
        start(2);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(R.id.switch_camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        SharedPreferences prefs = activity.getSharedPreferences("front_rear", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("isFront", true));
        click(R.id.switch_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(R.id.switch_camera);
        controller.pause().stop().destroy();
        start(2);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
