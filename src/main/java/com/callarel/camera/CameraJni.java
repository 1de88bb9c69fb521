/*
 * Declares package-private static native methods backed by the NdkRenderer library, so only
 * classes in this package can call them. The signatures fall into groups: surface setup and
 * clearing, preview frame upload and drawing with an effect and shader, render mappings, post-view
 * rendering (plain, blur, histogram block), texture and shader program creation, native byte
 * buffers, and final rendering into such a buffer.
 */
package com.callarel.camera;

import com.callarel.camera.filter.BlurFilter;
import com.callarel.camera.filter.Effect;
import com.callarel.camera.filter.HistogramBlockFilter;
import com.callarel.camera.filter.PixelSizeFilter;
import com.callarel.camera.filter.ShaderProgram;

import java.nio.ByteBuffer;

public final class CameraJni {

    static {
        // Runs once, the first time the class is used; if the library cannot be loaded,
        // UnsatisfiedLinkError is thrown and every method here becomes unusable.
        System.loadLibrary("NdkRenderer");
    }
    
    static native void onSurfaceCreated(String bundleName);

    static native void onSurfaceChanged(int width, int height);

    static native void onRenderClear();

    static native void onPreviewFrameUpdate(byte[] frameData, int width, int height);

    static native void onPreviewInput(int width, int height, ShaderProgram shader, float[] mapping);

    static native void onPreviewInput14(int width, int height, ShaderProgram shader, float[] mapping);

    /**
     * Unlike the other draw calls, this one returns a float computed on the native side.
     */
    static native float onPreviewDrawFrame(Effect frameEffect, float offsetX, float offsetY, ShaderProgram identityShader);

    static native void onPreviewDrawFrameWithoutNewTexture(Effect frameEffect);

    static native void onUpdateRenderMapping(float[] mapping);

    static native void onUpdateRenderMappingFinal(float[] mapping);

    static native void onRenderPostView(Effect cameraFilter);

    static native void onRenderPostViewBlur(BlurFilter pingPongHorzFilter, BlurFilter pingPongVertFilter,
                                            Effect cameraFilter, float rate, boolean reBlur);
    
    static native void onRenderPostViewClahe(HistogramBlockFilter clahe, Effect cameraFilter, int limit, boolean reClahe);

    static native int onCreateTexture(int width, int height);

    static native int onBindBitmapToTexture(int[] bitmapData, int width, int height);

    static native void onActiveTexture(int unitIndex, int index);

    /**
     * Shader sources are passed as char arrays with explicit lengths rather than as Strings.
     */
    static native void onCreateProgram(char[] vertexSource, int vertexLength, char[] fragmentSource, int fragmentLength,
                                       ShaderProgram shader, boolean uniform);

    /**
     * Takes a long size; buffers from here are the ones passed to onPreparePostTexture and the
     * onRenderFinal calls.
     */
    static native ByteBuffer createNativeByteBuffer(long size);

    static native void freeNativeByteBuffer(ByteBuffer buffer);

    static native void onPreparePostTexture(ByteBuffer buffer, int width, int height, int configOrdinal,
                                            PixelSizeFilter pixelFilter);

    static native void onRenderFinal(ByteBuffer buffer, int width, int height, Effect cameraEffect);
    
    static native void onRenderFinalBlur(ByteBuffer buffer, int width, int height, BlurFilter pingPongHorzFilter, BlurFilter pingPongVertFilter, Effect cameraEffect);
    static native void onRenderFinalLux(ByteBuffer buffer, int width, int height, HistogramBlockFilter clahe, Effect cameraEffect);
}
