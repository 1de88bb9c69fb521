/*
 * Enum with two constants, one for a preview phase and one for a post phase.
 */
package com.callarel.camera;

enum CameraPhase {

    CAMERA_PREVIEW,
    CAMERA_POST;

}
