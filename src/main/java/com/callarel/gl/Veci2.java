/*
 * The integer form of the pair: two public int components set at construction.
 */
package com.callarel.gl;

public class Veci2 {
    public int v1;
    public int v2;

    public Veci2(int v1, int v2) {
        this.v1 = v1;
        this.v2 = v2;
    }
}
