/*
 * Robolectric tests that drive CameraActivity through its buttons, touches, accelerometer events
 * and lifecycle, using a shadowed Camera that always returns the same small JPEG so each saved
 * photo can be checked pixel by pixel. setUp resets the static state the tests change. start
 * registers the camera infos and launches the activity. shoot clears the capture cooldown, presses
 * the shutter, waits for the ShowImgActivity intent and decodes the file it names. Tests then
 * compare colours at points whose positions follow from the sensor orientation, mirroring, crop
 * and filters.
 */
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
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.hot.mpopo.R;

import net.prisario.camera.App;
import net.prisario.camera.data.filter.FilterLibrary;
import net.prisario.effect.FilterSettings;
import net.prisario.effect.RateHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

/**
 * NATIVE graphics makes Bitmap pixels, JPEG compression and decoding real, and Config installs
 * JpegCamera for every Camera in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {
    /**
     * These are the only two colours of the fake frame, so each checked pixel is expected to be
     * near one of them. JPEG loss is absorbed by the tolerance of 30 per channel in assertColor.
     */
    static final int RED = Color.rgb(250, 190, 190), BLUE = Color.rgb(20, 40, 90);

    /** A camera that hands a real 80 x 60 JPEG, red in its top left quarter, and zooms to maxZoom. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * This is static so a test can set it before start() opens the camera. At 0, getParameters
         * leaves the shadow's parameters untouched, and setUp sets it back to 0 before each test.
         */
        static int maxZoom;
        /**
         * This is the Camera being shadowed, passed back in the picture callback so the activity
         * receives its own camera instance.
         */
        @RealObject Camera camera;

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Zoom is added only when the parameters do not already report it. With maxZoom 4,
            // getMaxZoom gives 4, so zoom can run from 0 to 4 as
            // verticalDragsStepTheZoomWithinItsRange expects.
            if(maxZoom > 0 && !parameters.isZoomSupported()){
                parameters.set("zoom-supported", "true");
                parameters.set("max-zoom", maxZoom);
            }
            return parameters;
        }

        /**
         * The shutter and raw callbacks are ignored, and the jpeg callback runs at once on the
         * calling thread.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(BLUE);
            // Red covers x 0..39 and y 0..29, the top left quarter of the 80 x 60 frame.
            for(int y = 0; y < 30; y++){
                for(int x = 0; x < 40; x++){
                    bitmap.setPixel(x, y, RED);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 100 keeps the decoded colours close to RED and BLUE.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    private CameraActivity activity;
    private ActivityController<CameraActivity> controller;

    @Before
    public void setUp() {
        // These statics carry over from one test to the next unless reset, so each test starts
        // with no zoom, an upright angle, the first rate and the default filter settings.
        JpegCamera.maxZoom = 0;
        CameraActivity.rotationAngle = 0;
        RateHelper.rateIndex = 0;
        FilterSettings.applyFilter(null, 0, false, false);
        // A mounted state lets a photo file be created.
        // frontPhotoIsMirroredAndNoFileWhenDcimCannotBeMade overrides this before calling start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Camera id 0 is the back camera at 90 degrees and id 1 the front camera at 270. The
     * getLastOpenedCameraId asserts rely on these ids. setup() runs create, start and resume, and
     * idle(0) then runs the tasks those steps posted.
     */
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

    /**
     * This advances the main looper's clock by millis and runs every task due by then. With 0, it
     * runs only the tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /**
     * The camera is read from the activity's private cameraRenderer field, so after a switch this
     * returns the newly opened camera.
     */
    private Camera camera() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraRenderer"), "camera");
    }

    /**
     * Drawables loaded from the same resource share their ConstantState, so this checks which
     * resource the button shows without comparing pixels.
     */
    private void assertIcon(int res, int buttonId) {
        assertSame(activity.getDrawable(res).getConstantState(),
                ((ImageButton) view(buttonId)).getDrawable().getConstantState());
    }

    /**
     * A single-pointer event with no meta state is sent straight to the preview surface, whose
     * handler does the zoom, the swipes and the zoom bar.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view(R.id.glsurfaceview_camera).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The intent of the next started activity, waiting for the photo's work off the UI thread. */
    private Intent nextStarted() throws InterruptedException {
        // There are up to 500 tries of 10 ms, about 5 s of real time. The sleep lets the
        // background save finish, and idle(0) runs what it posted to the main thread. The result
        // is null if nothing started, which the cooldown check relies on.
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
        // Zeroing lastCaptureTime lets shots taken in quick succession pass the cooldown.
        ReflectionHelpers.setField(activity, "lastCaptureTime", 0L);
        click(R.id.ivShutter);
        Intent shown = nextStarted();
        assertEquals(ShowImgActivity.class.getName(), shown.getComponent().getClassName());
        return decode(shown.getStringExtra("filePath"));
    }

    /**
     * BitmapFactory returns null if the bytes are not a decodable image.
     */
    private static Bitmap decode(String path) throws java.io.IOException {
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 30);
        assertEquals(Color.green(expected), Color.green(actual), 30);
        assertEquals(Color.blue(expected), Color.blue(actual), 30);
    }

    /**
     * The sum of the three channels, from 0 for black to 765 for white.
     */
    private static int brightness(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    private TabLayout tabs() {
        return (TabLayout) view(R.id.tab_filter_list);
    }

    /**
     * The icon width shows which layout was inflated: 40 in the small one and 64 in the xl one.
     */
    private static int tabIconWidth(TabLayout tabs) {
        return tabs.getTabAt(0).getCustomView().findViewById(android.R.id.icon).getLayoutParams().width;
    }

    @Test
    public void startsSmallLayoutWithFilterTabsAndCameraSwitch() {
        start(2);
        // There is one tab per filter, 25 in all, and position 1 is the beauty filter.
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
        // When open, the strip is moved up by more than its own height. It returns to 0 when
        // closed, and 200 ms gives the animation time to end.
        assertTrue(tabs().getTranslationY() < -tabs().getHeight());
        click(R.id.btn_camera_filter);
        idle(200);
        assertEquals(0f, tabs().getTranslationY(), 0f);

        tabs().getTabAt(5).select();
        assertEquals(5, FilterSettings.getFilter());
        // With start(2) the front camera is in use, so (10, 60) lies in the blue area of the
        // photo. BLUE alone has red 20 and blue 90, so filter 5 must bring those two channels
        // within 4 of each other.
        int pixel = shoot().getPixel(10, 60);
        assertEquals(Color.red(pixel), Color.blue(pixel), 4);
    }

    @Test
    public void backClosesTheStripThenLeavesThroughTheAdManager() {
        start(2);
        click(R.id.btn_camera_filter);
        idle(200);
        // The first back press only closes the strip. The second leaves through
        // AdManager.showOnExit, whose onExit runs at once here, so the activity finishes.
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
        // The badge shows "0" before and after the wall is opened, and opening it starts no
        // activity.
        assertEquals("0", count.getText().toString());
        click(R.id.btn_appwall);
        assertEquals("0", count.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shutterSavesTheUprightPhotoAndShowsIt() throws Exception {
        start(1);
        click(R.id.ivShutter);
        // The progress bar is visible while the picture is taken and saved, and it is hidden again
        // once ShowImgActivity is started.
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

        // The second press comes straight after the first without resetting lastCaptureTime, so
        // the cooldown blocks it and no activity starts.
        click(R.id.ivShutter);
        assertNull(nextStarted());

        // ShowImgActivity, built from the same intent, shows the saved pixels and the file path it
        // was handed.
        ShowImgActivity showImg = Robolectric.buildActivity(ShowImgActivity.class, shown).setup().get();
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) ((ImageView) showImg
                .findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
        assertColor(saved.getPixel(45, 20), bitmap.getPixel(45, 20));
        assertEquals(path, ((TextView) showImg.findViewById(R.id.tv_file_path)).getText().toString());
    }

    @Test
    public void frontPhotoIsMirroredAndNoFileWhenDcimCannotBeMade() throws Exception {
        // With storage unmounted, no file can be made, so the intent carries no path and the photo
        // is read from ImageSaver instead.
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
        // Each click steps the timer from off to 2, 5 and 10 s, then back to off and 2 again.
        int[] icons = {R.drawable.icon_timer2, R.drawable.icon_timer5, R.drawable.icon_timer10,
                R.drawable.icon_timer, R.drawable.icon_timer2};
        for(int icon : icons){
            click(R.id.iv_delay);
            assertIcon(icon, R.id.iv_delay);
        }
        TextView counter = (TextView) view(R.id.tv_counting_down);
        click(R.id.ivShutter);
        idle(0);
        // The counter starts at the chosen 2 s. A shutter press during the countdown only shows a
        // toast, and the photo starts only after the second second.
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
        // With maxZoom 4 the bar starts at 2. A 50 px drag leaves zoom at 2, and 70 px steps
        // upward raise it.
        assertEquals(2, bar.getProgress());
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_MOVE, 100, 250);
        assertEquals(2, camera().getParameters().getZoom());
        // Moves at y 230, 160, 90 and 20 would go past 4, but zoom and bar stop at the maximum.
        for(int y = 230; y > 0; y -= 70){
            touch(MotionEvent.ACTION_MOVE, 100, y);
        }
        assertEquals(4, camera().getParameters().getZoom());
        assertEquals(4, bar.getProgress());
        // Eight downward steps of 70 px would go below 0, but zoom stops at 0.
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
        // The bar is invisible until touched. It stays fully shown at 1.9 s and has faded out by
        // 3.4 s.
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
        // With no saved choice, the front camera (id 1) is opened first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(R.id.switch_camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // After a switch, the new camera is previewing and the choice is saved as isFront false in
        // the front_rear preferences.
        assertTrue(shadowOf(camera()).isPreviewing());
        SharedPreferences prefs = activity.getSharedPreferences("front_rear", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("isFront", true));
        click(R.id.switch_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(R.id.switch_camera);
        // The third switch leaves the back camera chosen. The restart opens id 0, showing the
        // choice outlives the activity.
        controller.pause().stop().destroy();
        start(2);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void randomFilterNamesEveryFilterOnceBeforeAnyRepeats() {
        start(2);
        TextView name = (TextView) view(R.id.filter_text);
        java.util.Set<Integer> used = new java.util.HashSet<Integer>();
        // 25 clicks produce 25 different filters, so none repeats before all have been used. Each
        // click also selects the matching tab and shows the filter's name.
        for(int i = 0; i < 25; i++){
            click(R.id.iv_random_filter_btn);
            int filter = FilterSettings.getFilter();
            used.add(filter);
            assertEquals(filter, tabs().getSelectedTabPosition());
            assertEquals(activity.getString(FilterLibrary.getNameRes(filter)), name.getText().toString());
        }
        assertEquals(25, used.size());
        idle(2000);
        assertEquals(View.GONE, name.getVisibility());
    }

    @Test
    public void vignetteTogglesIconNameAndDarkensThePhotoCorners() throws Exception {
        start(2);
        click(R.id.iv_vignette);
        assertIcon(R.drawable.icon_vignette_on, R.id.iv_vignette);
        assertEquals(activity.getString(R.string.filter_vignette), ((TextView) view(R.id.filter_text)).getText().toString());
        Bitmap photo = shoot();
        // In the front photo, (2, 77) near the bottom left corner and (26, 44) nearer the centre
        // are both BLUE. The vignette must make the corner less than 0.6 as bright.
        assertTrue(brightness(photo.getPixel(2, 77)) < brightness(photo.getPixel(26, 44)) * 0.6);
        click(R.id.iv_vignette);
        assertIcon(R.drawable.icon_vignette, R.id.iv_vignette);
        assertFalse(FilterSettings.isVignetteOn());
    }

    /** The largest change of brightness between neighbours along row y. */
    private static int sharpness(Bitmap photo, int y) {
        int max = 0;
        for(int x = 1; x < photo.getWidth(); x++){
            max = Math.max(max, Math.abs(brightness(photo.getPixel(x, y)) - brightness(photo.getPixel(x - 1, y))));
        }
        return max;
    }

    @Test
    public void lensBlurPanelSetsTheLevelAndTheButtonTurnsItOff() throws Exception {
        start(2);
        TextView high = (TextView) view(R.id.high), low = (TextView) view(R.id.low);
        click(R.id.iv_lens_blur);
        // Opening the lens blur panel makes it fully opaque. Choosing high after low must give a
        // larger blur radius, with high shown in orange and low in white.
        assertEquals(1f, view(R.id.lens_blur_layout).getAlpha(), 0f);
        click(R.id.low);
        float lowRadius = FilterSettings.getBlurRadius();
        click(R.id.high);
        assertTrue(FilterSettings.getBlurRadius() > lowRadius);
        assertIcon(R.drawable.icon_lensblur_on, R.id.iv_lens_blur);
        assertEquals(Color.parseColor("#fa9c14"), high.getCurrentTextColor());
        assertEquals(Color.WHITE, low.getCurrentTextColor());
        // The red and blue border is blurred at the photo's bottom edge, not near its centre
        Bitmap photo = shoot();
        // In the front photo, red fills x 30..59 and y 40..79, so rows 55 and 79 both cross a
        // red-blue edge at x 30. Row 79's largest step must be under half of row 55's.
        assertTrue(sharpness(photo, 79) * 2 < sharpness(photo, 55));
        click(R.id.iv_lens_blur);
        assertFalse(FilterSettings.isLensBlurOn());
        assertIcon(R.drawable.icon_lensblur, R.id.iv_lens_blur);
        assertEquals(Color.WHITE, high.getCurrentTextColor());
    }

    @Test
    public void rateButtonStepsFullRectSquareWithCoversAndCrop() throws Exception {
        start(2);
        int width = App.getScreenWidth(), height = App.getScreenHeight();
        int[] icons = {R.drawable.icon_rate_rect, R.drawable.icon_rate_squre, R.drawable.icon_rate_full};
        // The cover heights are worked out for 3:4, square and full, in that order. For a 320 px
        // wide screen, 320 / 3 * 4 is 424, so each cover is (height - 424) / 2.
        int[] covers = {(height - width / 3 * 4) / 2, (height - width) / 2, 0};
        // A photo width of 60 scales the screen's crop. For width 320, 60 * 424 / 320 is 79 rows
        // for 3:4, square gives 60 x 60, and full keeps all 80 rows.
        int[] photoHeights = {60 * (width / 3 * 4) / width, 60, 80};
        for(int i = 0; i < 3; i++){
            click(R.id.iv_show_rate);
            idle(400);
            assertIcon(icons[i], R.id.iv_show_rate);
            assertEquals(covers[i], view(R.id.top_view_cover).getLayoutParams().height);
            RelativeLayout.LayoutParams bottom = (RelativeLayout.LayoutParams) view(R.id.bottom_view_cover).getLayoutParams();
            assertEquals(covers[i], bottom.height);
            // The bottom cover is placed by its top margin, so it fills the last covers[i] pixels
            // of the screen.
            assertEquals(height - covers[i], bottom.topMargin);
            Bitmap photo = shoot();
            assertEquals(60, photo.getWidth());
            assertEquals(photoHeights[i], photo.getHeight());
        }
    }

    @Test
    public void beautyFilterComesBackOnceTwoSecondsAfterTheNextStart() {
        start(2);
        idle(2000);
        tabs().getTabAt(1).select();
        controller.pause().stop().destroy();
        // Beauty chosen before destroy is not kept as the current filter. After the next start, it
        // is set again 2 s later.
        assertEquals(0, FilterSettings.getFilter());
        start(2);
        idle(1000);
        assertEquals(0, FilterSettings.getFilter());
        idle(1000);
        assertEquals(1, FilterSettings.getFilter());
        assertEquals(1, tabs().getSelectedTabPosition());
        tabs().getTabAt(3).select();
        // A pause and resume does not repeat the delayed switch, so filter 3 stays.
        controller.pause().resume();
        idle(2000);
        assertEquals(3, FilterSettings.getFilter());
    }

    @Test
    public void swipeSwitchesTheFilterOfTheNextPhotoAndClosesTheStrip() throws Exception {
        start(2);
        click(R.id.btn_camera_filter);
        idle(200);
        touch(MotionEvent.ACTION_DOWN, 60, 200);
        // A 200 px swipe to the right closes the open strip and goes to the previous filter,
        // wrapping from 0 to 24.
        touch(MotionEvent.ACTION_UP, 260, 210);
        idle(200);
        assertEquals(0f, tabs().getTranslationY(), 0f);
        // Right to the previous filter, from the first to the last: invert
        assertEquals(24, FilterSettings.getFilter());
        // Filter 24 inverts each channel, so BLUE (20, 40, 90) becomes (235, 215, 165).
        assertColor(Color.rgb(235, 215, 165), shoot().getPixel(10, 60));
    }

    @Test
    public void accelerometerSetsRotationAndTurnedPhotosAreSavedUpright() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        start(1);
        // Turned right, upside down, turned left, upright
        float[][] readings = {{-9.8f, 0.5f, 0}, {-0.5f, -9.8f, 0}, {9.8f, -0.5f, 0}, {0.5f, 9.8f, 0}, {-9.8f, 0.5f, 0}};
        int[] angles = {90, 180, 270, 0, 90};
        for(int i = 0; i < readings.length; i++){
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, readings[i]).build());
            idle(0);
            assertEquals(angles[i], CameraActivity.rotationAngle);
        }
        // Held turned right, the screen's top right corner is the scene's bottom right
        Bitmap photo = shoot();
        // The back camera's 90 degree turn plus the held 90 degrees leave the photo landscape, 80
        // wide. Red is at x 40..79, y 30..59.
        assertEquals(80, photo.getWidth());
        assertColor(RED, photo.getPixel(60, 45));
        assertColor(BLUE, photo.getPixel(20, 45));
        assertColor(BLUE, photo.getPixel(60, 15));
        // A closed camera screen no longer listens
        controller.pause().stop().destroy();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, readings[3]).build());
        idle(0);
        // After destroy, the upright reading leaves the angle at 90 because the listener is gone.
        assertEquals(90, CameraActivity.rotationAngle);
    }
}
