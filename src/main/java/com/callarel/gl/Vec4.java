/*
 * Holds four public float components; the constructor accepts doubles and narrows each one with a
 * cast, dropping the extra double precision.
 */
package com.callarel.gl;

public class Vec4 {
    public float v1;
    public float v2;
    public float v3;
    public float v4;

    public Vec4(double v1, double v2, double v3, double v4) {
        this.v1 = (float) v1;
        this.v2 = (float) v2;
        this.v3 = (float) v3;
        this.v4 = (float) v4;
    }
}
