package net.prisario.engine.camera;

public class CameraFacing {
    // Ids of the back and front camera, filled by CameraRenderer from Camera.getCameraInfo; -1
    // when there is none.
    public static int back = -1;
    /**
     * Static, so each new CameraRenderer resets both before counting again.
     */
    public static int front = -1;
}
