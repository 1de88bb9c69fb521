/*
 * A plain mutable pair of float components, both set by the constructor.
 */
package com.callarel.gl;

public class Vec2 {
    public float v1;
    public float v2;

    public Vec2(float v1, float v2) {
        this.v1 = v1;
        this.v2 = v2;
    }
}
