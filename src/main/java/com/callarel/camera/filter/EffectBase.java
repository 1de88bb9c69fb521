/*
 * Abstract base for every filter here: each constructor hands its uniform names, optional texture
 * paths and optional lookup tables unchanged to ShaderProgram.
 */
package com.callarel.camera.filter;

public abstract class EffectBase extends ShaderProgram {

    public EffectBase(String []uniforms) {
        super(uniforms);
    }
    public EffectBase(String []uniforms,String []texturePaths) {
        // The cast gives null the char[][] type, which selects the three-argument superclass
        // constructor.
        super(uniforms,texturePaths,(char[][]) null);
    }
    public EffectBase(String []uniforms,String []texturePaths,char[][]luts) {
        super(uniforms,texturePaths,luts);
    }
}
