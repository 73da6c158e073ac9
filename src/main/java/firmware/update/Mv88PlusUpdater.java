/*
 * Supplies MV88plus values to FwUpdater: package pattern, header key, model name, DSP script and
 * firmware file names, and command format.
 */
package firmware.update;

import android.content.Context;

public class Mv88PlusUpdater extends FwUpdater implements UpdateCallbacks {

    public Mv88PlusUpdater(Context context) {
        super(context, "MV88plus.([0-9|.]*)\\.pack", headerKey);
    }

    public static final byte[] headerKey = {32, 24, 6, 25, -85, -120};

    @Override
    public boolean isCompatible(String fvFw, String fvMatching) {
        // Reports every version pair as incompatible, with no wildcard case.
        return false;
    }

    @Override
    public String getModel() { return "MV88plus"; }

    @Override
    public String getDspScriptName() {
        return "DSP-MV88Pro.dat";
    }

    @Override
    public String getFwFileName() {
        return "StereoIn_24b_Out_16b_96KHz_1.cyacd";
    }

    @Override
    public String getDspCommandFormat() {
        return "pkgVersion %s %s %s";
    }
}
