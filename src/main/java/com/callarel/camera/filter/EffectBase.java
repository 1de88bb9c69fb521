package com.callarel.camera.filter;

public abstract class EffectBase extends ShaderProgram {

    public EffectBase(String []uniform) {
        super(uniform);
    }
    public EffectBase(String []atts,String []uniform) {
        super(atts,uniform,(char[][]) null);
    }
    public EffectBase(String []atts,String []uniform,char[][]lut) {
        super(atts,uniform,lut);
    }
}
