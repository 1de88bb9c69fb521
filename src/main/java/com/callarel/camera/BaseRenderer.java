/*
 * Abstract contract for the renderers that CameraRenderer switches between: draw a frame, release
 * resources, reset state.
 */
package com.callarel.camera;

abstract class BaseRenderer {

    abstract void draw();

    abstract void release();

    abstract void reset();

}
