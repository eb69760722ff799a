/*
 * Ties one Camera to a GLSurfaceView that draws only on request. startPreview opens a camera,
 * while onSurfaceCreated builds the external texture, shader program and SurfaceTexture on the GL
 * thread and posts back to attach the camera, so either may happen first. Each camera frame leads
 * to onFrameAvailable, a render request and onDrawFrame, which draws a full-screen quad with
 * FilterSettings' current values as uniforms. takePicture finishes the JPEG on a worker thread
 * with FilterSettings.applyTo and hands the bitmap back on the UI thread.
 */
package net.prisario.engine.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.prisario.camera.activity.CameraActivity;
import net.prisario.effect.FilterSettings;
import net.prisario.effect.RateHelper;

/**
 * Draws the camera's frames into the GLSurfaceView through one shader that applies
 * FilterSettings' filter, vignette and lens blur, and takes photos with the same effects.
 */
public class CameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Receives the finished, filtered photo on the UI thread, whether or not the file write
     * succeeded.
     */
    public interface PhotoCallback {
        void onPictureTaken(Bitmap bitmap);
    }

    /**
     * Passes the clip-space position on as vPos, so the fragment shader's d uses the same -1..1
     * coordinates as applyTo, and turns the texture coordinate by the SurfaceTexture's transform.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTex;\n" +
            "varying vec2 vPos;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTex = (uTexMatrix * aTexCoord).xy;\n" +
            "  vPos = aPosition.xy;\n" +
            "}\n";

    // The same effects as FilterSettings.applyTo, in the same order
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "uniform mat4 uColor;\n" +
            "uniform vec4 uOffset;\n" +
            "uniform float uVignette;\n" +
            "uniform float uBlur;\n" +
            "varying vec2 vTex;\n" +
            "varying vec2 vPos;\n" +
            "void main() {\n" +
            "  float d = dot(vPos, vPos) / 2.0;\n" +
            "  vec4 c = texture2D(uTexture, vTex);\n" +
            "  if (uBlur > 0.0) {\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    for (int i = -1; i <= 1; i++) {\n" +
            "      for (int j = -1; j <= 1; j++) {\n" +
            "        sum += texture2D(uTexture, vTex + vec2(float(i), float(j)) * uBlur);\n" +
            "      }\n" +
            "    }\n" +
            "    c = mix(c, sum / 9.0, min(1.0, 2.0 * d));\n" +
            "  }\n" +
            "  vec4 f = (uColor * c + uOffset) * (1.0 - uVignette * d);\n" +
            "  gl_FragColor = vec4(clamp(f.rgb, 0.0, 1.0), 1.0);\n" +
            "}\n";

    /**
     * Clip-space corners in triangle-strip order, bottom-left, bottom-right, top-left, top-right,
     * filling the view with two triangles.
     */
    private static final float[] POSITIONS = {-1, -1, 1, -1, -1, 1, 1, 1};
    private final FloatBuffer positions = toBuffer(POSITIONS);
    private final float[] texMatrix = new float[16];
    private final float[] color = new float[16];

    private final GLSurfaceView view;
    private final Handler mainHandler;
    /**
     * width and height are the screen size the photo crop matches; offsetLarge is taken away for
     * rate 1 and offsetSmall for rate 2.
     */
    private final int width, height, offsetSmall, offsetLarge;
    private final SharedPreferences prefs;

    private Camera camera;
    private int sensorOrientation;
    private boolean frontFacing;
    /**
     * Written on one thread and read on another: texCoords by openCamera for onDrawFrame,
     * surfaceTexture by onSurfaceCreated for attachTexture.
     */
    private volatile FloatBuffer texCoords;
    private volatile SurfaceTexture surfaceTexture;
    private int textureId, program;
    private int uTexture, uTexMatrix, uColor, uOffset, uVignette, uBlur, aPosition, aTexCoord;
    private String outputPath;

    public CameraRenderer(Context context, GLSurfaceView view, int width, int height,
                          int offsetSmall, int offsetLarge, SharedPreferences prefs){
        this.view = view;
        this.mainHandler = new Handler(context.getMainLooper());
        this.width = width;
        this.height = height;
        this.offsetSmall = offsetSmall;
        this.offsetLarge = offsetLarge;
        this.prefs = prefs;
        // Reset first so ids from an earlier renderer do not survive; the loop runs downward, so
        // the lowest id of each facing is kept. With back 0, front 1 and back 2, back ends as 0
        // and front as 1.
        CameraFacing.back = -1;
        CameraFacing.front = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for(int id = getCameraCount() - 1; id >= 0; id--){
            Camera.getCameraInfo(id, info);
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                CameraFacing.front = id;
            } else {
                CameraFacing.back = id;
            }
        }
        // The client version must be set before setRenderer; when-dirty mode draws only on
        // requestRender, which new frames and updateFilter call.
        view.setEGLContextClientVersion(2);
        view.setRenderer(this);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    //Opens the camera prefs "isFront" names if none is open, and previews
    public void startPreview(){
        if(camera == null){
            // Defaults to the front camera; without one it uses the first back id, or id 0 when
            // none was found.
            boolean front = prefs.getBoolean("isFront", true) && CameraFacing.front != -1;
            openCamera(front ? CameraFacing.front : Math.max(CameraFacing.back, 0));
        }
        // Also resumes a camera left open by stopPreview.
        camera.startPreview();
    }

    public void stopPreview(){
        if(camera != null){
            camera.stopPreview();
        }
    }

    public void releaseCamera(){
        if(camera != null){
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void releaseRenderer(){
        // GL objects can only be deleted on the GL thread that owns the context, so the work is
        // queued there; once surfaceTexture is null, onDrawFrame draws nothing.
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                if(surfaceTexture != null){
                    surfaceTexture.release();
                    surfaceTexture = null;
                    GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                    GLES20.glDeleteProgram(program);
                }
            }
        });
    }

    public void updateFilter(){
        // Filter values are read on each draw, so one redraw request is enough.
        view.requestRender();
    }

    public int getCameraCount(){
        return Camera.getNumberOfCameras();
    }

    public boolean hasCamera(int id){
        return id >= 0 && id < getCameraCount();
    }

    /**
     * The id should pass hasCamera; it is not written to prefs, so a later startPreview after a
     * release goes back to the "isFront" choice.
     */
    public void switchCamera(int id){
        releaseCamera();
        openCamera(id);
        camera.startPreview();
    }

    //0 when the camera has no zoom
    public int getMaxZoom(){
        Camera.Parameters parameters = camera == null ? null : camera.getParameters();
        // Zoom is an index from getMinZoom up to this value, not a ratio.
        return parameters != null && parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
    }

    public int getMinZoom(){
        return 0;
    }

    public void setZoom(int zoom){
        Camera.Parameters parameters = camera == null ? null : camera.getParameters();
        // Ignored with no open camera or no zoom support; the value should lie in
        // getMinZoom..getMaxZoom.
        if(parameters != null && parameters.isZoomSupported()){
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }
    }

    public void setOutputPath(String path){
        outputPath = path;
    }

    /**
     * Takes a photo; it is turned upright, cropped to the window the covers leave, given the
     * preview's effects and written to the output path off the UI thread. The callback gets it on
     * the UI thread. It is mirrored when the open camera faces the user, which isFront says
     * except where the only camera is the back one.
     */
    public void takePicture(final PhotoCallback callback, boolean isFront){
        // Everything the photo depends on is copied now, so changes made while the picture is
        // taken and processed do not reach this photo.
        final boolean mirror = isFront && frontFacing;
        final int orientation = sensorOrientation;
        final int rotation = CameraActivity.rotationAngle;
        final int rate = RateHelper.rateIndex;
        final String path = outputPath;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera taken) {
                // The camera stops its preview after taking a picture, so it is restarted before
                // the slow processing.
                taken.startPreview();
                // Decoding, cropping and filtering a full-size JPEG runs on its own thread, and
                // the result goes back through the main-looper handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap photo = processPhoto(data, orientation, mirror, rate, rotation, path);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onPictureTaken(photo);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private Bitmap processPhoto(byte[] jpeg, int orientation, boolean mirror, int rate, int rotation, String path){
        Bitmap raw = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // As the preview shows it: turned by the sensor orientation, mirrored for the front camera
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        if(mirror){
            matrix.postScale(-1, 1);
        }
        // With orientation 90, a 4000 x 3000 frame becomes 3000 x 4000.
        Bitmap shown = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
        // The window of the screen that the covers leave, centred, then turned as the device is
        int offset = rate == 1 ? offsetLarge : rate == 2 ? offsetSmall : 0;
        // Keeps the screen's shape after the covers: shown 3000 x 4000 on a 1080 x 2160 screen
        // with offset 0 asks for 6000 rows and keeps all 4000; with an offset of 1080 it keeps
        // 3000 x 3000, starting 500 rows down. The multiplication runs before the division, so
        // only the result is truncated.
        int cropHeight = Math.min(shown.getHeight(), shown.getWidth() * (height - offset) / width);
        matrix.reset();
        matrix.postRotate(rotation);
        Bitmap upright = Bitmap.createBitmap(shown, 0, (shown.getHeight() - cropHeight) / 2,
                shown.getWidth(), cropHeight, matrix, true);
        // The effects see the turned, cropped picture, so the vignette and blur are centred on
        // what is saved.
        Bitmap photo = FilterSettings.applyTo(upright);
        if(path != null){
            // A failed write is only logged; the photo still reaches the callback.
            try(OutputStream out = new FileOutputStream(path)){
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch(IOException e){
                Log.e("CameraRenderer", "Cannot write " + path, e);
            }
        }
        return photo;
    }

    private void openCamera(int id){
        camera = Camera.open(id);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        sensorOrientation = info.orientation;
        frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Texture coordinates of the view's corners: the frame turned by the sensor orientation,
        // mirrored for the front camera
        double angle = Math.toRadians(info.orientation);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        float[] coords = new float[8];
        // Each corner is mirrored for the front camera, turned by the sensor angle and moved from
        // -1..1 to 0..1. For a back camera at 90 degrees, cos 0 and sin 1 send corner (-1, -1) to
        // (0 - (-1), -1) / 2 + 0.5 = (1, 0).
        for(int i = 0; i < 8; i += 2){
            float x = frontFacing ? -POSITIONS[i] : POSITIONS[i];
            float y = POSITIONS[i + 1];
            coords[i] = (x * cos - y * sin) / 2 + 0.5f;
            coords[i + 1] = (x * sin + y * cos) / 2 + 0.5f;
        }
        texCoords = toBuffer(coords);
        // Does nothing until the GL surface exists; in that case onSurfaceCreated attaches later.
        attachTexture();
    }

    private void attachTexture(){
        if(surfaceTexture != null){
            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch(IOException e){
                Log.e("CameraRenderer", "Cannot preview", e);
            }
        }
    }

    private static FloatBuffer toBuffer(float[] values){
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order at 4 bytes per float; position 0 makes the draw start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // Camera frames arrive as an external OES texture, which allows only linear or nearest
        // filtering and clamp-to-edge wrapping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        uTexture = GLES20.glGetUniformLocation(program, "uTexture");
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
        uColor = GLES20.glGetUniformLocation(program, "uColor");
        uOffset = GLES20.glGetUniformLocation(program, "uOffset");
        uVignette = GLES20.glGetUniformLocation(program, "uVignette");
        uBlur = GLES20.glGetUniformLocation(program, "uBlur");
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        SurfaceTexture texture = new SurfaceTexture(textureId);
        // The listener is set before the field is published, so once attachTexture can see the
        // texture every frame is announced.
        texture.setOnFrameAvailableListener(this);
        surfaceTexture = texture;
        // The camera is driven from the UI thread: preview again, now into the texture
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(camera != null){
                    camera.stopPreview();
                    attachTexture();
                    camera.startPreview();
                }
            }
        });
    }

    private static int loadShader(int type, String source){
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The quad spans all of clip space, so it covers the whole surface at any size.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Each volatile field is read once so the frame uses one consistent value; before the
        // surface or the first camera exists nothing is drawn.
        SurfaceTexture texture = surfaceTexture;
        FloatBuffer coords = texCoords;
        if(texture == null || coords == null){
            return;
        }
        // updateTexImage latches the newest camera frame into the texture and must run on this GL
        // thread; the transform matrix belongs to that frame.
        texture.updateTexImage();
        texture.getTransformMatrix(texMatrix);
        // ColorMatrix is 4 x 5 by rows; GL takes the 4 x 4 part by columns and the fifth column
        // as an offset in 0..1
        float[] m = FilterSettings.getColorMatrix();
        // Transposes into GL's column-major layout: m[1], red's green term at row 0 column 1,
        // lands in color[4].
        for(int row = 0; row < 4; row++){
            for(int col = 0; col < 4; col++){
                color[col * 4 + row] = m[row * 5 + col];
            }
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(uTexture, 0);
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);
        GLES20.glUniformMatrix4fv(uColor, 1, false, color, 0);
        // Shader colours run 0..1, so offsets in 0..255 are divided by 255; invert's offset 255
        // becomes 1.0.
        GLES20.glUniform4f(uOffset, m[4] / 255f, m[9] / 255f, m[14] / 255f, m[19] / 255f);
        GLES20.glUniform1f(uVignette, FilterSettings.getVignetteStrength());
        GLES20.glUniform1f(uBlur, FilterSettings.getBlurRadius());
        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, coords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Can arrive on any thread; requestRender may be called from any thread and makes the GL
        // thread run onDrawFrame.
        view.requestRender();
    }
}
