// Stand-in for the phone runtime (i-appli): com.nttdocomo.opt.ui.Graphics2.
package com.nttdocomo.opt.ui;

import com.nttdocomo.ui.Graphics;

/** Graphics with a render mode; every Graphics the stand-in hands out is one. */
public class Graphics2 extends Graphics {
    protected Graphics2(Graphics base) {
        super(base);
    }

    /** Mode 1 mixes src*srcRatio/255 + dst*dstRatio/255 in later draws; other modes draw normally. */
    public void setRenderMode(int mode, int srcRatio, int dstRatio) {
        setBlend(mode, srcRatio, dstRatio);
    }
}
