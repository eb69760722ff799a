/*
 * Runs the camera screen. It builds a CameraRenderer over a GL preview surface, then turns
 * touches, button clicks, accelerometer readings and timers into changes to zoom, filter, effects
 * and capture. Filter, vignette and lens blur choices are written to the static FilterSettings and
 * reach the picture when updateFilter is called on the renderer. The camera facing and a beauty
 * flag persist in the "front_rear" SharedPreferences. A photo is taken at once or after a
 * countdown, where a Handler reposts a Runnable each second, and the bitmap and output path then
 * go to ShowImgActivity.
 */
package net.prisario.camera.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.camera.hot.mpopo.R;
import com.prisario.ads.AdManager;
import com.prisario.appwall.AdCountManager;
import com.prisario.appwall.AppWallConfig;
import com.prisario.appwall.AppWallHelper;
import com.stats.agent.StatsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.prisario.effect.FilterSettings;
import net.prisario.effect.RateHelper;
import net.prisario.effect.RateSizeListener;
import net.prisario.engine.camera.CameraFacing;
import net.prisario.engine.camera.CameraRenderer;
import net.prisario.engine.camera.ImageSaver;
import net.prisario.engine.storage.PhotoFiles;
import net.prisario.camera.App;
import net.prisario.camera.data.filter.FilterLibrary;
import net.prisario.camera.widget.SwitchGLSurfaceView;
import net.prisario.camera.widget.VerticalSeekBar;

/**
 * Also acts as the single click listener for every button, dispatching on view id in onClick, so a
 * new button needs both a setOnClickListener call and a case there.
 */
public class CameraActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Zoom seek bar progress, from 0 to maxZoom - minZoom. The renderer receives progress -
     * |minZoom|, so with minZoom 0 and maxZoom 30 the bar spans 0..30 and progress 12 means
     * setZoom(12).
     */
    private int zoomProgress;
    /**
     * Written in onStop from zoomProgress; being static, it outlives this activity instance.
     */
    public static int savedZoomProgress;

    private CameraRenderer cameraRenderer;

    private VerticalSeekBar zoomSeekBar;
    private ImageButton delayButton;
    private ImageButton vignetteButton;
    private ImageButton lensBlurButton;

    private boolean vignetteOn;
    private boolean lensBlurOn;

    /**
     * Heights the screen has left over around a square preview (offsetSmall) and a 4:3 preview
     * (offsetLarge). The cover views use half of each, one half above the preview and one below.
     */
    private int offsetSmall,offsetLarge;
    private int screenHeight,previewWidth;

    /**
     * Loaded from the "isFront" preference, defaulting to true. It is flipped and saved on each
     * camera switch and passed to takePicture.
     */
    private boolean frontCamera;
    /**
     * A value of -1 means not looked up yet; each id is filled from CameraFacing the first time a
     * switch needs it.
     */
    private int backCameraId = -1;
    private int frontCameraId = -1;
    private SharedPreferences prefs;
    /**
     * Set only when a show or hide animation ends or is cancelled, so during the 100 ms animation
     * it still holds the previous state.
     */
    private boolean filterTabsShown;

    /**
     * touchLastY moves only when a zoom step is taken, so each further step needs another 60 raw
     * pixels of travel from that point.
     */
    float touchStartX = 0.0F;
    float touchLastY = 0.0F;

    private TabLayout filterTabs;
    private TextView filterText;

    //Rate Button
    private ImageButton rateButton;

    //The height of bottom bar
    private int filterBarHeight;

    private SensorManager sensorManager;
    private Sensor orientationSensor;
    private OrientationListener orientationListener;

    /**
     * Quantized device rotation in degrees (0, 90, 180 or 270), set by orientationHandler and
     * public for other classes to read.
     */
    public static int rotationAngle;

    private TextView countdownText;
    private Handler countdownHandler;
    /**
     * Seconds chosen with the delay button. countdownRemaining is counted down from it and reset
     * to it after each shot or stop.
     */
    private int countdownTotal;
    private int countdownRemaining;
    private boolean countdownEnabled;
    /**
     * True from the first visible tick until the photo is triggered; the shutter button refuses to
     * start again while it is set.
     */
    private boolean countingDown;
    /**
     * Grows by one per delay button press; its value modulo 4 picks off, 2 s, 5 s or 10 s.
     */
    private int delayIndex;

    private ProgressBar shutterProgress;

    private ImageButton appWallButton;
    private RelativeLayout appWallLayout;
    private TextView adNumberText;

    private View bottomCover, topCover;

    private LinearLayout lensBlurLayout;
    private TextView highBlurText, lowBlurText;

    private int minZoom, maxZoom;
    /**
     * Queue of filter indexes consumed from the front by the random button and reshuffled when
     * empty, so each filter comes up once per round.
     */
    private List<Integer> shuffledFilters;

    /**
     * Chosen in onCreate from the screen diagonal; it picks both the activity layout and the tab
     * item layout.
     */
    private boolean useSmallLayout = false;

    private AdCountManager adCounter;

    //Logic to switch filters
    private void applyFilter(int position, boolean displayToast){
        // The pending hide is removed first so that a quick second pick keeps its name on screen
        // for a full 2000 ms, not the remainder of the earlier delay.
        if(displayToast){

            //Cancel the pending hide of the filter name
            filterHandler.removeCallbacks(hideFilterTextTask);

            String filterName = getString(FilterLibrary.getNameRes(position));
            filterText.setVisibility(View.VISIBLE);
            filterText.setText(filterName);
            filterHandler.postDelayed(hideFilterTextTask, 2000);

        }
        // getTabAt returns null for a position past the tab count, and then only the renderer is
        // changed. Selecting a different tab also fires onTabSelected, which calls this method
        // again without the toast, so the renderer can be updated twice for one pick.
        if(filterTabs.getTabAt(position) != null){
            filterTabs.getTabAt(position).select();
        }
        // The renderer is null until initViews has run.
        if(cameraRenderer != null){
            FilterSettings.setFilter(position);
            cameraRenderer.updateFilter();
        }
    }

    //A listener to switch filters
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tab changes made by the user never show the name toast; only the random filter
            // button asks for it.
            applyFilter(tab.getPosition(), false);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private long lastCaptureTime;

    /**
     * Returns true when less than 2000 ms have passed since the last accepted capture. Otherwise
     * it records the current time as the new base and returns false. Example: accepted at 10000, a
     * tap at 11500 gives 1500 < 2000 and is refused, while a tap at 12000 is accepted and becomes
     * the new base. It is synchronized because the check and the write of lastCaptureTime must not
     * interleave.
     */
    private synchronized boolean isCaptureCooldown(){
        long currentTime = System.currentTimeMillis();
        if((currentTime - lastCaptureTime) < 2000){
            return true;
        }
        lastCaptureTime = currentTime;
        return false;
    }

    //A task for count down
    private Runnable countdownTicker = new Runnable() {
        @Override
        public void run() {
            // With countdownRemaining at 2, the first run shows "2" and leaves 1, the next shows
            // "1" and leaves 0, and the third hides the text and shoots. N seconds therefore give
            // N visible numbers and a photo about N seconds after the press.
            if(countdownRemaining > 0){
                countingDown = true;
                countdownText.setText(String.valueOf(countdownRemaining));
                countdownRemaining--;
                countdownHandler.postDelayed(countdownTicker, 1000);
            } else {
                countdownText.setVisibility(View.GONE);
                // Restored before shooting so the next shutter press repeats the same delay.
                countdownRemaining = countdownTotal;
                takePhoto();
                // Cleared after takePhoto returns. The capture itself finishes later in the
                // callback.
                countingDown = false;
            }
        }
    };

    //Logic to take photo
    private void takePhoto(){

        // Returns without capturing when there is no renderer or the 2-second cooldown is still
        // active.
        if(cameraRenderer == null || isCaptureCooldown()){
            return;
        }

        lastCaptureTime = System.currentTimeMillis();
        Log.e("!","点击 开始计时:"+lastCaptureTime);

        // newPhotoFile may give null, in which case path stays null and null goes both to the
        // renderer and into the intent extra.
        File captureFile = PhotoFiles.newPhotoFile();

        String path = null;
        if(captureFile != null){
            path = captureFile.getAbsolutePath();
        }

        cameraRenderer.setOutputPath(path);
        // A final copy is needed because the anonymous callback reads it.
        final String filePath = path;
        // When the renderer delivers the bitmap, it is stored with ImageSaver under the key
        // "bitmap" for the next screen. ShowImgActivity is started with the file path, and the
        // busy indicator shown by the shutter click is hidden.
        cameraRenderer.takePicture(new CameraRenderer.PhotoCallback() {
            @Override
            public void onPictureTaken(Bitmap bitmap) {
                ImageSaver.save("bitmap", bitmap);
                Intent intent=new Intent(CameraActivity.this,ShowImgActivity.class);
                intent.putExtra("filePath",filePath);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                shutterProgress.setVisibility(View.GONE);
            }
        }, frontCamera);
    }

    //Initial views
    private void initViews(){
        // Needs setContentView, prefs and FilterSettings.init to have run first, since it reads
        // layout views, passes prefs to the renderer and calls updateFilter.
        SwitchGLSurfaceView cameraPreview = (SwitchGLSurfaceView) findViewById(R.id.glsurfaceview_camera);

        //Compute the preview size and the cover offsets
        previewWidth = App.getScreenWidth();
        screenHeight = App.getScreenHeight();
        // Example on a 1080 x 1920 screen: offsetSmall = 1920 - 1080 = 840 and offsetLarge = 1920
        // - 360*4 = 480. The integer division by 3 comes before the multiplication.
        offsetSmall = screenHeight - previewWidth;
        offsetLarge = screenHeight - (previewWidth / 3) * 4;
        cameraRenderer = new CameraRenderer(this, cameraPreview, previewWidth, screenHeight,
                offsetSmall, offsetLarge, prefs);
        cameraRenderer.updateFilter();

        //Initial camera
        cameraRenderer.startPreview();
        // The zoom range is read only after startPreview. zoomProgress starts at |minZoom|, the
        // bar position that maps to renderer zoom 0.
        maxZoom = cameraRenderer.getMaxZoom();
        minZoom = cameraRenderer.getMinZoom();
        zoomProgress = Math.abs(minZoom);

        // A filter switch reported by the preview surface runs the same steps as a touch down: it
        // closes the filter tabs, shows the zoom hint and, with lens blur on, the blur picker.
        cameraPreview.setSwitchFilter(new SwitchGLSurfaceView.SwitchFilterListener() {
            @Override
            public void onSwitchFilter() {
                hideFilterTabs();
                showZoomHint();
                if(FilterSettings.isLensBlurOn()){
                    showLensBlur();
                }
            }
        });

        //Listen to the touch event of the view
        cameraPreview.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true for every action, so the preview consumes all its touch events.
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        //Hide filter tabs and show the zoom hint
                        hideFilterTabs();
                        showZoomHint();
                        //Show lens blur intensity seekbar
                        if(FilterSettings.isLensBlurOn()){
                            showLensBlur();
                        }

                        touchStartX = event.getRawX();
                        touchLastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        showZoomHint();
                        if(FilterSettings.isLensBlurOn()){
                            showLensBlur();
                        }
                        // A vertical drag zooms. Moving down by more than 60 px since the last
                        // step lowers progress by one, and moving up raises it. Example: with
                        // touchLastY at 500, a finger at 565 zooms out one step and sets
                        // touchLastY to 565; a finger at 620 then does nothing, since 620 is not
                        // above 625. A single move event yields at most one step in each
                        // direction.
                        int currentProgress = zoomSeekBar.getProgress();
                        float currentY = event.getRawY();
                        if(currentY > touchLastY + 60){
                            Log.i("changle-actionMove", "----");
                            currentProgress--;
                            // Clamped to the bar's range before being sent to the renderer.
                            if(currentProgress < 0){
                                currentProgress = 0;
                            }
                            zoomSeekBar.setProgress(currentProgress);
                            cameraRenderer.setZoom(currentProgress - Math.abs(minZoom));
                            zoomProgress = currentProgress;
                            touchLastY = currentY;
                        }
                        if(currentY + 60 < touchLastY){
                            Log.i("changle-actionMove", "++++");
                            currentProgress++;
                            // getMax is maxZoom - minZoom, as set in setupZoomBar.
                            if(currentProgress > zoomSeekBar.getMax()){
                                currentProgress = zoomSeekBar.getMax();
                            }
                            zoomSeekBar.setProgress(currentProgress);
                            cameraRenderer.setZoom(currentProgress - Math.abs(minZoom));
                            zoomProgress = currentProgress;
                            touchLastY = currentY;
                        }
                        break;
                    default:
                        break;
                }
                return true;

            }

        });
        //Set switch camera click listener
        ImageButton switchCamera = (ImageButton) findViewById(R.id.switch_camera);
        // With only one camera there is nothing to switch to, so the button is hidden.
        if(cameraRenderer.getCameraCount() > 1){
            switchCamera.setOnClickListener(this);
        } else {
            switchCamera.setVisibility(View.GONE);
        }

        //Set filter click listener
        findViewById(R.id.btn_camera_filter).setOnClickListener(this);

        //Set gallery click listener
        findViewById(R.id.btn_camera_album).setOnClickListener(this);

        //Set AppWall click listener
        appWallButton = (ImageButton) findViewById(R.id.btn_appwall);
        appWallButton.setOnClickListener(this);

        //Set shutter button click listener
        findViewById(R.id.ivShutter).setOnClickListener(this);
        shutterProgress = (ProgressBar) findViewById(R.id.pb_taking_pic);

        zoomSeekBar = (VerticalSeekBar) findViewById(R.id.vsb);
        // The bar only displays zoom; it is changed through drags on the preview.
        zoomSeekBar.setClickable(false);
        zoomSeekBar.setFocusable(false);

        //Get the delay button
        delayButton = (ImageButton) findViewById(R.id.iv_delay);
        delayButton.setOnClickListener(this);

        //Get the vignette button
        vignetteButton = (ImageButton) findViewById(R.id.iv_vignette);
        vignetteButton.setOnClickListener(this);

        //Get the lense blur button
        lensBlurButton = (ImageButton) findViewById(R.id.iv_lens_blur);
        lensBlurButton.setOnClickListener(this);

        filterText = (TextView) findViewById(R.id.filter_text);
        filterText.setVisibility(View.GONE);

        //Initial filter tabs
        filterTabs = (TabLayout) findViewById(R.id.tab_filter_list);
        // Builds one tab per filter index 0..24, the same FilterLibrary.COUNT indexes that
        // shuffleFilterOrder gives.
        for(int i = 0; i < FilterLibrary.COUNT; i++){
            TabLayout.Tab tab = filterTabs.newTab();
            // Both custom tab layouts follow the screen-size choice made in onCreate.
            if(useSmallLayout){
                tab.setCustomView(R.layout.item_tab);
            } else {
                tab.setCustomView(R.layout.item_tab_xl);
            }
            tab.setText(FilterLibrary.getNameRes(i));
            tab.setIcon(FilterLibrary.getIconRes(i));
            filterTabs.addTab(tab);
        }
        filterTabs.addOnTabSelectedListener(tabSelectedListener);

        //Set random filter click listener
        findViewById(R.id.iv_random_filter_btn).setOnClickListener(this);

        //Get the count down text view
        countdownText = (TextView) findViewById(R.id.tv_counting_down);

        //Set the rate button click listener
        rateButton = (ImageButton) findViewById(R.id.iv_show_rate);
        rateButton.setOnClickListener(this);

        bottomCover = findViewById(R.id.bottom_view_cover);
        topCover = findViewById(R.id.top_view_cover);

        final RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom);
        // post runs after layout, once the bottom bar has been measured. Until it runs,
        // filterBarHeight is 0 and the tab show and hide offsets ignore the bar.
        bottomLayout.post(new Runnable() {
            public void run() {
                filterBarHeight = bottomLayout.getHeight() + 10;
            }
        });

        lensBlurLayout = (LinearLayout) findViewById(R.id.lens_blur_layout);
        // Hidden by alpha rather than visibility, so the layout stays VISIBLE and showLensBlur's
        // visibility check still passes.
        lensBlurLayout.setAlpha(0);
        highBlurText = (TextView) findViewById(R.id.high);
        lowBlurText = (TextView) findViewById(R.id.low);
        highBlurText.setOnClickListener(this);
        lowBlurText.setOnClickListener(this);

        appWallLayout = (RelativeLayout) findViewById(R.id.appwall_layout);

        AdManager.getInstance().prepare(CameraActivity.this, 0, 3000);

    }

    //Initial listeners and handlers
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get the metrics of the device
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen diagonal in inches from pixels over dpi. Example: 1080 px at 420 dpi is about
        // 2.57 in and 1920 px is about 4.57 in, giving a diagonal of about 5.24, which is under
        // 6.5 and selects the small layout.
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;
        double screenInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
        if(screenInches < 6.5){
            useSmallLayout = true;
        } else {
            useSmallLayout = false;
        }

        if(useSmallLayout){
            setContentView(R.layout.activity_camera);
        } else {
            setContentView(R.layout.activity_camera_xl);
        }

        //Initialize the app wall
        AppWallHelper.init(getApplicationContext(), new AppWallConfig()
                .setEnabled(false)
                .setMode(0)
                .setDebug(false)
        );

        // The badge shows the new-item count, and the count listener below keeps it current. It is
        // registered here and unregistered in onDestroy.
        adNumberText = (TextView) findViewById(R.id.adv_num);
        adNumberText.setText(AppWallHelper.getNewCount(this));

        adCounter = new AdCountManager(new AdCountManager.AdCountListener() {
            @Override
            public void onCountChanged(String s) {
                adNumberText.setText("" + s);
            }
        });
        adCounter.register(this);

        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        // Must be assigned before initViews, which hands prefs to the renderer.
        prefs = this.getSharedPreferences("front_rear", Context.MODE_PRIVATE);

        frontCamera = prefs.getBoolean("isFront", true);

        // Initialized before initViews because initViews already calls updateFilter.
        FilterSettings.init(this);

        this.initViews();

        //Track the device orientation
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The accelerometer feeds OrientationListener, which reports through orientationHandler.
        // It is unregistered in onDestroy.
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        orientationListener = new OrientationListener(orientationHandler);
        sensorManager.registerListener(orientationListener, orientationSensor,
                SensorManager.SENSOR_DELAY_UI);

        shuffledFilters = shuffleFilterOrder();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown mirrors onCreate: the ad counter and sensor listener are released and the
        // pending beauty reset is dropped before the renderer and camera are freed.
        adCounter.unregister(this);
        sensorManager.unregisterListener(orientationListener);
        mainHandler.removeCallbacks(beautyResetTask);
        if(cameraRenderer != null){
            cameraRenderer.releaseRenderer();
            cameraRenderer.releaseCamera();
        }
        if(filterTabs != null){
            filterTabs.removeOnTabSelectedListener(tabSelectedListener);
        }

        // When filter 1 is active at teardown, "isBeauty" is saved so that beautyResetTask selects
        // that filter again on the next resume.
        if (FilterSettings.getFilter() == 1){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isBeauty", true);
            editor.apply();
        }

        // FilterSettings and RateHelper hold static state that outlives the activity, so they are
        // returned to their defaults here.
        FilterSettings.setLensBlur(false);
        FilterSettings.setVignette(false);
        FilterSettings.setFilter(0);
        RateHelper.rateIndex = 0;

        // Puts the delay button back to its off icon and disables the countdown.
        delayButton.setImageResource(R.drawable.icon_timer);
        countdownRemaining = 0;
        countdownEnabled = false;

    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsHelper.onPause(this);
        if(cameraRenderer != null){
            // Preview stops while the activity is not in the foreground and restarts in onResume.
            cameraRenderer.stopPreview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 挂入动画
        Animation anim = AnimationUtils.loadAnimation(this,R.anim.cl);
        appWallLayout.setAnimation(anim);
        anim.start();
        StatsHelper.onResume(this);
        if(cameraRenderer != null){
            // On each resume the zoom is set to the middle of the bar, overriding the |minZoom|
            // value from initViews. With minZoom 0 and maxZoom 30, progress becomes 15 and
            // setupZoomBar sends setZoom(15).
            zoomProgress = (maxZoom - minZoom) / 2;
            cameraRenderer.startPreview();
            this.setupZoomBar();
        }

        shutterProgress.setVisibility(View.GONE);

        // Runs 2000 ms later to restore filter 1 if "isBeauty" was saved at the last destroy.
        mainHandler.postDelayed(beautyResetTask, 2000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        countdownText.setVisibility(View.GONE);
        countingDown = false;
        // Any countdown in progress is cancelled and reset, so no photo is taken after the
        // activity leaves the screen.
        countdownRemaining = countdownTotal;
        if(countdownHandler != null && countdownTicker != null){
            countdownHandler.removeCallbacks(countdownTicker);
        }
        // Keeps the last zoom bar progress in a static field so it outlives this instance.
        savedZoomProgress = zoomProgress;
    }

    //Hide filter panel
    private void hideFilterTabs(){
        // Only acts when the tabs are shown. It slides them back from the raised offset to
        // translation 0 in 100 ms.
        if(filterTabsShown){
            ObjectAnimator hideFilterAnim = ObjectAnimator.ofFloat(filterTabs, "translationY", -filterTabs.getHeight() - filterBarHeight, 0);
            hideFilterAnim.setDuration(100);
            hideFilterAnim.addListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animation) {
                    filterTabsShown = false;
                }
                public void onAnimationEnd(Animator animation) {
                    filterTabsShown = false;
                }
                public void onAnimationRepeat(Animator animation) {}
                public void onAnimationStart(Animator animation) {}
            });
            hideFilterAnim.start();

        }
    }

    //Show filter panel
    private void showFilterTabs(){
        Log.i("changle", "" + (-filterTabs.getHeight() - filterBarHeight));
        // Raises the tabs by their own height plus filterBarHeight so they sit above the bottom
        // bar. Unlike hide, it has no guard, so the caller checks filterTabsShown.
        ObjectAnimator showFilterAnim = ObjectAnimator.ofFloat(filterTabs, "translationY", 0, -filterTabs.getHeight() - filterBarHeight);
        showFilterAnim.setDuration(100);
        showFilterAnim.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {
                filterTabsShown = true;
            }
            public void onAnimationEnd(Animator animation) {
                filterTabsShown = true;
            }
            public void onAnimationRepeat(Animator animation) {}
            public void onAnimationStart(Animator animation) {}
        });
        showFilterAnim.start();
    }

    private void animateCoversToRect(){

        // Both covers grow from 0 to offsetLarge/2. The bottom one keeps a top margin of
        // screenHeight - value to stay pinned to the screen bottom. Example on 1080 x 1920: each
        // cover ends at 240, leaving a 1440 px band, which is 4:3 for a 1080 px width.
        ValueAnimator anim = ValueAnimator.ofInt(0, offsetLarge / 2);
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is an Integer; its string form is parsed back to int.
                int value = Integer.parseInt(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, value);
                layoutParams.setMargins(0, screenHeight - value, 0, 0);
                bottomCover.setLayoutParams(layoutParams);
            }
        });

        ValueAnimator anim2 = ValueAnimator.ofInt(0, offsetLarge / 2);
        anim2.setDuration(300);
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = Integer.parseInt(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, value);
                topCover.setLayoutParams(layoutParams);
            }
        });

        anim.start();
        anim2.start();
    }

    private void animateCoversToSquare(){
        // Both covers go from offsetLarge/2 to offsetSmall/2. On 1080 x 1920 that is 240 to 420,
        // leaving a 1080 px band, a square.
        ValueAnimator anim = ValueAnimator.ofInt(offsetLarge/2, offsetSmall/2);
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = Integer.parseInt(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, value);
                layoutParams.setMargins(0, screenHeight - value, 0, 0);
                bottomCover.setLayoutParams(layoutParams);
            }
        });

        ValueAnimator anim2 = ValueAnimator.ofInt(offsetLarge/2, offsetSmall/2);
        anim2.setDuration(300);
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = Integer.parseInt(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, value);
                topCover.setLayoutParams(layoutParams);
            }
        });

        anim.start();
        anim2.start();

    }

    private void animateCoversToFull(){
        // Both covers shrink from offsetLarge/2 to 0, uncovering the whole preview.
        ValueAnimator anim = ValueAnimator.ofInt(offsetLarge / 2, 0);
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = Integer.parseInt(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, value);
                layoutParams.setMargins(0, screenHeight - value, 0, 0);
                bottomCover.setLayoutParams(layoutParams);
            }
        });

        ValueAnimator anim2 = ValueAnimator.ofInt(offsetLarge / 2, 0);
        anim2.setDuration(300);
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = Integer.parseInt(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, value);
                // Clears any margin so the top cover stays at the top edge.
                layoutParams.setMargins(0, 0, 0, 0);
                topCover.setLayoutParams(layoutParams);
            }
        });

        anim.start();
        anim2.start();
    }

    //Show the hint on the zoom bar when it is not gone
    private void showZoomHint(){
        if(zoomSeekBar.getVisibility() != View.GONE){
            zoomSeekBar.showHint(true);
        }
    }

    private void setupZoomBar(){
        // A maxZoom of 0 is taken to mean the camera offers no zoom, and the bar is hidden.
        if(maxZoom != 0){
            zoomSeekBar.setMax(maxZoom - minZoom);
            // The renderer is only told the zoom when it differs from |minZoom|, converted from the
            // bar progress to the zoom value.
            if (zoomProgress != Math.abs(minZoom)){
                cameraRenderer.setZoom(zoomProgress - Math.abs(minZoom));
            }
            zoomSeekBar.setProgress(zoomProgress);

            // Bar callbacks do nothing; zoom changes come from the preview touch listener.
            zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                }
            });
        } else {
            zoomSeekBar.setVisibility(View.GONE);
        }
    }

    //Show the seekbar of lens blur intensity
    private void showLensBlur(){
        // Re-enables the level labels that hideLensBlurTask disables, then shows the picker with
        // auto-hide.
        highBlurText.setEnabled(true);
        lowBlurText.setEnabled(true);
        if(lensBlurLayout.getVisibility() != View.GONE){
            showLensBlurHint(true);
        }
    }

    //Show the lens blur hint
    public void showLensBlurHint(boolean autoHide){
        // The pending fade is removed and the fill-after alpha animation cleared first; otherwise
        // an earlier fade could still leave the picker transparent. With autoHide, it fades out
        // again after 2000 ms.
        lensBlurLayout.removeCallbacks(hideLensBlurTask);
        lensBlurLayout.clearAnimation();
        lensBlurLayout.setAlpha(1f);
        if(autoHide){
            lensBlurLayout.postDelayed(hideLensBlurTask, 2000);
        }
    }

    @Override
    public void finish() {
        // Plays the reverse of the slide used when the activity opened.
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    public void fadeOutLensBlur(){
        // Same reset as showLensBlurHint, but the fade is posted with no delay, right after a
        // level is picked.
        lensBlurLayout.removeCallbacks(hideLensBlurTask);
        lensBlurLayout.clearAnimation();
        lensBlurLayout.setAlpha(1f);
        lensBlurLayout.postDelayed(hideLensBlurTask, 0);
    }

    /**
     * Created during field initialization on the main thread, so its posts run on the UI thread.
     */
    Handler mainHandler = new Handler();

    Runnable beautyResetTask = new Runnable(){
        @Override
        public void run() {
            // Selecting tab 1 also fires the tab listener. The flag is cleared afterwards so the
            // restore happens once per saved teardown.
            if(prefs.getBoolean("isBeauty", false)){
                filterTabs.getTabAt(1).select();
                FilterSettings.applyFilter(CameraActivity.this, 1, false, false);
                cameraRenderer.updateFilter();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isBeauty", false);
                editor.apply();
            }
        }
    };

    //All filter indexes in random order
    public List<Integer> shuffleFilterOrder(){
        // Returns indexes 0 to FilterLibrary.COUNT - 1 in a new random order on each call.
        List<Integer> shuffledOrder = new ArrayList<Integer>();
        for(int i = 0; i < FilterLibrary.COUNT; i++){
            shuffledOrder.add(i);
        }
        Collections.shuffle(shuffledOrder);
        return shuffledOrder;
    }

    //Logic to show filter name
    private Handler filterHandler = new Handler();
    /**
     * Hides the filter name. It is posted with 2000 ms delays by applyFilter and by the vignette
     * and lens blur handlers.
     */
    private Runnable hideFilterTextTask = new Runnable() {
        @Override
        public void run() {
            if(filterText != null){
                filterText.setVisibility(View.GONE);
            }
        }
    };

    private Handler orientationHandler = new Handler(){
        public void handleMessage(Message message){
            // Message 888 carries a device angle in degrees in arg1, which is mapped to a quarter
            // turn. Example: 100 gives 90, 200 gives 180, and 10 or 350 give 0. Values exactly on
            // 0, 45, 135, 225 or 315 match no range and leave rotationAngle as it was.
            switch(message.what){
                case 888:
                    if(message.arg1 > 45 && message.arg1 < 135){
                        rotationAngle = 90;
                    } else if(message.arg1 > 135 && message.arg1 < 225){
                        rotationAngle = 180;
                    } else if(message.arg1 > 225 && message.arg1 < 315){
                        rotationAngle = 270;
                    } if((message.arg1 > 315 && message.arg1 < 360) || (message.arg1 > 0 && message.arg1 < 45)){
                        rotationAngle = 0;
                    }
                    break;
            }
        }
    };

    private Runnable hideLensBlurTask = new Runnable() {
        @Override
        public void run() {

            // Fades the picker out over 1000 ms and keeps it transparent through fill-after. The
            // level labels stay disabled until showLensBlur enables them again.
            lensBlurLayout.clearAnimation();
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0);
            anim.setDuration(1000);
            anim.setFillAfter(true);
            lensBlurLayout.setAnimation(anim);
            anim.start();

            highBlurText.setEnabled(false);
            lowBlurText.setEnabled(false);

        }
    };

    @Override
    public void onBackPressed() {
        // The first back press only closes open filter tabs. Otherwise the ad manager's exit step
        // runs, and finish is called from its callback.
        if(filterTabsShown){
            hideFilterTabs();
        } else {
            AdManager.getInstance().showOnExit(CameraActivity.this, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.iv_show_rate:
                // RateHelper.switchRate chooses the next frame mode and calls one of the three
                // callbacks, which set the button icon and animate the covers.
                RateHelper.switchRate(new RateSizeListener() {
                    @Override
                    public void onSquare() {
                        rateButton.setImageResource(R.drawable.icon_rate_squre);
                        animateCoversToSquare();
                    }
                    @Override
                    public void onRect() {
                        rateButton.setImageResource(R.drawable.icon_rate_rect);
                        animateCoversToRect();
                    }
                    @Override
                    public void onFull() {
                        rateButton.setImageResource(R.drawable.icon_rate_full);
                        animateCoversToFull();
                    }
                });
                break;
            case R.id.switch_camera:
                if(cameraRenderer != null){
                    // The facing is toggled. If the renderer lacks the id from CameraFacing, it
                    // falls back to 0 for the back camera and 1 for the front. The new facing is
                    // saved to "isFront" for the next start.
                    if(frontCamera){
                        if(backCameraId == -1) {
                            backCameraId = CameraFacing.back;
                        }
                        cameraRenderer.switchCamera(cameraRenderer.hasCamera(backCameraId) ? backCameraId : 0);
                        frontCamera = false;
                    } else {
                        if(frontCameraId == -1){
                            frontCameraId = CameraFacing.front;
                        }
                        cameraRenderer.switchCamera(cameraRenderer.hasCamera(frontCameraId) ? frontCameraId : 1);
                        frontCamera = true;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isFront", frontCamera);
                    editor.apply();
                }
                // The new camera may have a different zoom range, so the range is read again,
                // progress is reset to the zoom-0 position and the bar is rebuilt.
                maxZoom = cameraRenderer.getMaxZoom();
                minZoom = cameraRenderer.getMinZoom();

                zoomProgress = Math.abs(minZoom);
                setupZoomBar();
                cameraRenderer.updateFilter();
                break;
            case R.id.iv_vignette:
                // The toggle follows FilterSettings, not the vignetteOn field. The name toast
                // appears only when turning the effect on.
                if(FilterSettings.isVignetteOn()){
                    vignetteButton.setImageResource(R.drawable.icon_vignette);
                    vignetteOn = false;
                    if(cameraRenderer != null){
                        FilterSettings.setVignette(false);
                        cameraRenderer.updateFilter();
                    }
                } else {
                    vignetteButton.setImageResource(R.drawable.icon_vignette_on);
                    vignetteOn = true;
                    if(cameraRenderer != null){
                        filterText.setVisibility(View.VISIBLE);
                        filterText.setText(getResources().getText(R.string.filter_vignette));
                        filterHandler.postDelayed(hideFilterTextTask, 2000);
                        FilterSettings.setVignette(true);
                        cameraRenderer.updateFilter();
                    }
                }
                break;
            case R.id.iv_lens_blur:
                // Turning the effect on only opens the level picker; blur starts when High or Low
                // is tapped. Turning it off also resets both labels to white.
                if(FilterSettings.isLensBlurOn()){
                    lensBlurButton.setImageResource(R.drawable.icon_lensblur);
                    lensBlurOn = false;
                    if(cameraRenderer != null){
                        FilterSettings.setLensBlur(false);
                        cameraRenderer.updateFilter();
                    }
                    highBlurText.setTextColor(Color.parseColor("#ffffff"));
                    lowBlurText.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    this.showLensBlur();
                }
                break;
            case R.id.iv_delay:
                // Created lazily here. countdownEnabled can only become true below, so the handler
                // always exists when the shutter posts the ticker.
                if(countdownHandler == null){
                    countdownHandler = new Handler();
                }

                // Presses cycle 2 s, 5 s, 10 s, then off. Example: the fourth press gives 4 % 4 =
                // 0, which turns the timer off.
                delayIndex++;
                switch(delayIndex % 4){
                    case 0:
                        delayButton.setImageResource(R.drawable.icon_timer);
                        countdownRemaining = 0;
                        break;
                    case 1:
                        delayButton.setImageResource(R.drawable.icon_timer2);
                        countdownRemaining = 2;
                        break;
                    case 2:
                        delayButton.setImageResource(R.drawable.icon_timer5);
                        countdownRemaining = 5;
                        break;
                    case 3:
                        delayButton.setImageResource(R.drawable.icon_timer10);
                        countdownRemaining = 10;
                        break;
                    default:
                        countdownRemaining = 0;
                        break;
                }

                // Saved as the reset value so each countdown restarts from the chosen delay.
                countdownTotal = countdownRemaining;
                countdownEnabled = countdownRemaining > 0;
                break;
            // High picks blur level 1 and Low picks level 0. Each highlights its own label, fades
            // the picker at once and turns the effect on.
            case R.id.high:

                filterText.setVisibility(View.VISIBLE);
                filterText.setText(getResources().getText(R.string.filter_lens));
                filterHandler.postDelayed(hideFilterTextTask, 2000);

                highBlurText.setTextColor(Color.parseColor("#fa9c14"));
                lowBlurText.setTextColor(Color.parseColor("#ffffff"));
                this.fadeOutLensBlur();
                lensBlurButton.setImageResource(R.drawable.icon_lensblur_on);
                lensBlurOn = true;
                if(cameraRenderer != null){
                    FilterSettings.setLensBlur(true);
                    FilterSettings.setLensBlurLevel(1);
                    cameraRenderer.updateFilter();
                }
                break;
            case R.id.low:
                filterText.setVisibility(View.VISIBLE);
                filterText.setText(getResources().getText(R.string.filter_lens));
                filterHandler.postDelayed(hideFilterTextTask, 2000);
                highBlurText.setTextColor(Color.parseColor("#ffffff"));
                lowBlurText.setTextColor(Color.parseColor("#fa9c14"));
                this.fadeOutLensBlur();
                lensBlurButton.setImageResource(R.drawable.icon_lensblur_on);
                lensBlurOn = true;
                if(cameraRenderer != null){
                    FilterSettings.setLensBlur(true);
                    FilterSettings.setLensBlurLevel(0);
                    cameraRenderer.updateFilter();
                }
                break;
            // Opens whatever app handles the gallery category through a main-action intent.
            case R.id.btn_camera_album:
                hideFilterTabs();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_GALLERY);
                startActivity(intent);
                break;
            case R.id.btn_appwall:
                AppWallHelper.show(CameraActivity.this);
                break;
            // While a countdown runs, presses only show a toast. With a delay set, the ticker is
            // posted at once, so the first number appears immediately. Otherwise the busy
            // indicator is shown and the photo is taken directly.
            case R.id.ivShutter:
                hideFilterTabs();
                if(!countingDown){
                    if(countdownEnabled){

                        countdownText.setVisibility(View.VISIBLE);
                        countdownHandler.post(countdownTicker);

                    } else {
                        shutterProgress.setVisibility(View.VISIBLE);
                        takePhoto();
                    }

                } else {
                    Toast.makeText(this, getResources().getText(R.string.count_down), Toast.LENGTH_SHORT).show();

                }

                break;
            case R.id.btn_camera_filter:
                // Toggles the filter tabs using the state left by the last finished animation.
                if(!filterTabsShown){
                    showFilterTabs();
                } else {
                    hideFilterTabs();
                }
                break;
            case R.id.iv_random_filter_btn:

                hideFilterTabs();

                // Takes the front of the shuffled queue and removes it after applying it with its
                // name shown. After FilterLibrary.COUNT presses the queue is empty and the next
                // press reshuffles.
                if(shuffledFilters == null || shuffledFilters.size() <= 0){
                    shuffledFilters = shuffleFilterOrder();
                }

                int filterId = shuffledFilters.get(0);
                Log.i("changle-random", "" + filterId);
                applyFilter(filterId, true);
                shuffledFilters.remove(0);

                break;

        }
    }
}
