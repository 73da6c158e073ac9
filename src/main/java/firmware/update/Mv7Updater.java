/*
 * Supplies MV7 values to FwUpdater: package pattern, header key, file names, command format and a
 * version compatibility rule.
 */
package firmware.update;

import android.content.Context;

import firmware.server.VersionParser;

public class Mv7Updater extends FwUpdater implements UpdateCallbacks {

    public Mv7Updater(Context context) {
        super(context, "MV7\\.([0-9|.]*)\\.pack", headerKey);
    }

    public static final byte[] headerKey = {32, 24, 18, 6, -85, 7};

    @Override
    public boolean isCompatible(String fvFw, String fvMatching) {
        // A wildcard version matches everything
        if (fvFw.contains("*")) return true;
        final long fv1 = VersionParser.parseVersion(fvFw);
        final long fv2 = VersionParser.parseVersion(fvMatching);
        // Compatible when the matching version is exactly 0x80000 and the firmware is below it, or
        // the matching version is at least 0xC0000 and the firmware at most 0xA0000; fv2 0xC0000
        // with fv1 0xA0000 passes, with fv1 0xB0000 fails.
        return (fv2 == 0x80000 && fv1 < 0x80000) ||
            (fv2 >= 0xC0000 && fv1 <= 0xA0000);
    }

    @Override
    public String getModel() { return "MV7"; }

    @Override
    public String getDspScriptName() {
        return "DSP-MV7.dat";
    }

    @Override
    public String getFwFileName() {
        return "MonoIn_StereoOut_24b_96KHz_1.cyacd";
    }

    @Override
    public String getDspCommandFormat() {
        return "pkgVersion %s %s %s";
    }
}
