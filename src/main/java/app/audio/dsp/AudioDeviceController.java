/*
 * Fronts a USB audio DSP through one swappable DeviceBackend, which open picks by the device's
 * vendor and product id. The static backend field starts as NullDspDevice, is replaced by open and
 * is put back by reset. Listeners kept in this controller's set are attached to each new backend,
 * so registrations survive backend swaps. Many getters and setters first ask the backend's
 * isEnabled for the matching Parameter, and return an UNKNOWN value or do nothing when it is off.
 * The nested enums give the value set for each setting, and GainStep maps dB values onto 2 dB
 * steps.
 */
package app.audio.dsp;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

public class AudioDeviceController {
    /**
     * Contract each device backend fulfils, with the controller forwarding to it.
     * isEnabled(Parameter) reports whether a feature applies, and the controller uses it to gate
     * many calls. open receives the device and its connection, close ends the session, and
     * addListener/removeListener register DeviceFlags listeners on this backend only.
     */
    public interface DeviceBackend {
        void addListener(DeviceFlags listener);

        void close();

        AlcMode getAlcMode();

        BoostLevel getBoostLevel();

        Switch getBassTamerMode();

        int getProductId();

        CompressorMode getCompressorMode();

        float getGain();

        Switch getDeesserMode();

        String getInterfaceId();

        Switch getDimmingMode();

        String getDspVersion();

        GainStep getEqBand(int band);

        String getModeName(int mode);

        String getFirmwareVersion();

        HpfMode getHpfMode();

        int getVendorId();

        Switch getLimiterMode();

        float getMinVolume();

        Switch getLockMode();

        float getMaxGain();

        float getMaxVolume();

        Switch getMeteringMode();

        int getMode();

        String getPackageVersion();

        float getMinGain();

        int getMonitorMix();

        String getSerialNumber();

        EqPreset getSm7EqMode();

        StereoMode getStereoMode();

        Switch getStereoSwapMode();

        StereoWidth getStereoWidthMode();

        float getVolume();

        boolean isEnabled(Parameter parameter);

        /**
         * An IOException thrown here makes AudioDeviceController.open reset to the null backend
         * and then rethrow the exception.
         */
        void open(UsbDevice device, UsbDeviceConnection connection) throws IOException;

        void removeListener(DeviceFlags listener);

        void setBoost(BoostLevel boost);

        void setCompressor(CompressorMode mode);

        void setCompressorEnabled(Switch value);

        void setDeesser(Switch mode);

        void setDimming(Switch value);

        void setEqBand(int band, GainStep gainStep);

        void setGain(float gainDb);

        void setHpf(HpfMode hpf);

        void setLimiter(Switch value);

        void setLock(Switch value);

        void setMetering(Switch value);

        void setMode(int value);

        void setMonitorMix(int target);

        void setMute(boolean value);

        void setSm7Eq(EqPreset eqPreset);

        void setStereoMode(StereoMode mode);

        void setStereoSwap(Switch value);

        void setStereoWidth(StereoWidth mode);

        void setVolume(float value);
    }

    public enum AuxInBoost {
        AUX_IN_BOOST_0DB,
        AUX_IN_BOOST_20DB,
        AUX_IN_BOOST_MUTE,
        UNKNOWN
    }

    /**
     * Feature keys passed to isEnabled. The controller asks the backend for the matching key
     * before many of its getters and setters.
     */
    public enum Parameter {
        GAIN,
        VOLUME,
        MUTE,
        MODE,
        LIMITER,
        EQ,
        COMPRESSOR,
        BOOST,
        STEREO_MODE,
        STEREO_WIDTH,
        STEREO_SWAP,
        MONITOR,
        MONITOR_MIX,
        HPF,
        FW_VERSION,
        DSP_VERSION,
        PKG_VERSION,
        SERIAL_NUMBER,
        LOCK,
        DSP_ENABLE,
        SM7_EQ,
        AUX_INPUT_BOOST,
        DEESSER,
        BASS_TAMER,
        ALC,
        DIMMING,
        METERING,
        INTERFACE_ID
    }

    public enum StereoWidth {
        WIDTH_0_DEG,
        WIDTH_20_DEG,
        WIDTH_45_DEG,
        WIDTH_60_DEG,
        WIDTH_75_DEG,
        WIDTH_90_DEG,
        WIDTH_105_DEG,
        WIDTH_110_DEG,
        WIDTH_120_DEG,
        WIDTH_130_DEG,
        WIDTH_135_DEG,
        UNKNOWN
    }

    /**
     * Three-state flag. The controller returns UNKNOWN when the backend reports the feature
     * disabled, so callers must handle it as well as OFF and ON.
     */
    public enum Switch {
        OFF,
        ON,
        UNKNOWN
    }

    public enum StereoMode {
        LR_STEREO,
        MS_RAW,
        BI_DIRECTIONAL,
        MONO,
        UNKNOWN
    }

    public enum EqPreset {
        EQ_OFF("flat"),
        EQ_HP("75@-6dB"),
        EQ_PRESENCE("+3dB"),
        EQ_HP_PRESENCE("75+3dB"),
        UNKNOWN("Unknown");

        /**
         * Label that toString prints, so EQ_HP logs as "75@-6dB" rather than its constant name.
         */
        public String logName;

        EqPreset(String name) {
            this.logName = name;
        }

        @Override
        public String toString() {
            return this.logName;
        }
    }

    public enum AlcMode {
        ALC_OFF("Off"),
        ALC_6DB("Light"),
        ALC_12DB("Medium"),
        ALC_18DB("Heavy"),
        UNKNOWN("Unknown");

        /**
         * Label that toString prints, so ALC_12DB logs as "Medium".
         */
        public String logName;

        AlcMode(String name) {
            this.logName = name;
        }

        @Override
        public String toString() {
            return this.logName;
        }
    }

    public enum CompressorMode {
        OFF,
        LIGHT,
        HEAVY,
        EXTRA_HEAVY,
        UNKNOWN
    }

    public enum HpfMode {
        HPF_OFF,
        HPF_75HZ,
        HPF_150HZ,
        UNKNOWN
    }

    public enum BoostLevel {
        BOOST_0DB,
        BOOST_20DB,
        UNKNOWN
    }

    /**
     * Declaration order matters because fromDb indexes values() directly, and the eight real steps
     * sit at indexes 0..7, running from -8 to +6 dB. OFF and UNKNOWN also carry 0 dB, so compare
     * the constants, not db, to tell them apart from PLUS_0DB.
     */
    public enum GainStep {
        MINUS_8DB(-8.0F),
        MINUS_6DB(-6.0F),
        MINUS_4DB(-4.0F),
        MINUS_2DB(-2.0F),
        PLUS_0DB(0.0F),
        PLUS_2DB(2.0F),
        PLUS_4DB(4.0F),
        PLUS_6DB(6.0F),
        OFF(0.0F),
        UNKNOWN(0.0F);

        public float db;

        GainStep(float db) {
            this.db = db;
        }

        public float getDb() {
            return this.db;
        }

        // Clamps to -8..6 dB and picks the nearest 2 dB step
        public static GainStep fromDb(final float target) {
            // Clamping keeps the index in 0..7, so fromDb never returns OFF or UNKNOWN. A NaN
            // target stays NaN through min and max, and Math.round(NaN) is 0, which gives
            // PLUS_0DB.
            final float limited = Math.max(-8f, Math.min(6f, target));
            // Dividing by 2 counts steps from 0 dB, and adding 4 shifts that count to an array
            // index. For 3.1 dB, round(1.55) is 2, giving index 6, PLUS_4DB; -10 dB clamps to -8,
            // round(-4) is -4, giving index 0, MINUS_8DB. Math.round breaks ties upward, so -1 dB
            // gives index 4 (PLUS_0DB) and 1 dB gives index 5 (PLUS_2DB).
            final int index = Math.round(limited / 2f) + 4;
            return values()[index];
        }

        @Override
        public String toString() {
            // Numeric steps print through Float.toString, so PLUS_2DB shows as "2.0" and MINUS_8DB
            // as "-8.0". OFF and UNKNOWN get words instead, since their 0 would otherwise read
            // like PLUS_0DB.
            if (this == OFF) {
                return "Off";
            }
            if (this == UNKNOWN) {
                return "Unknown";
            }
            return Float.toString(this.db);
        }
    }

    /**
     * Static, so every controller instance shares one backend. It starts as the null backend, open
     * replaces it and reset puts it back.
     */
    public static DeviceBackend backend = new NullDspDevice();
    /**
     * Per-instance listener registry, guarded by locking on the set itself. It outlives backend
     * swaps and is replayed onto each new backend in open.
     */
    public final HashSet<DeviceFlags> listeners = new HashSet<>();

    public boolean isEnabled(Parameter parameter) {
        return backend.isEnabled(parameter);
    }

    public String getPackageVersion() {
        return backend.getPackageVersion();
    }

    public String getFirmwareVersion() {
        return backend.getFirmwareVersion();
    }

    public String getDspVersion() {
        return backend.getDspVersion();
    }

    public String getSerialNumber() {
        return backend.getSerialNumber();
    }

    public int getMonitorMix() {
        return backend.getMonitorMix();
    }

    public int getProductId() {
        return backend.getProductId();
    }

    public String getInterfaceId() {
        return backend.getInterfaceId();
    }

    /**
     * Recording the listener in the set lets later backends created by open receive it, and the
     * listener is also attached to the current backend at once. HashSet keeps only one copy of a
     * duplicate listener.
     */
    public void addListener(DeviceFlags listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
            backend.addListener(listener);
        }
    }

    /**
     * The backend is closed first, then every registered listener is detached from it, and only
     * then does the static field point at a fresh null backend. The set itself is kept, so the
     * same listeners are attached again on the next open.
     */
    public void reset() {
        backend.close();
        synchronized (this.listeners) {
            Iterator<DeviceFlags> it = this.listeners.iterator();
            while (it.hasNext()) {
                backend.removeListener(it.next());
            }
        }
        backend = new NullDspDevice();
    }

    public void open(UsbDevice device, UsbDeviceConnection connection) throws IOException {
        try {
            DeviceBackend newBackend;
            // Backend is chosen by product id for vendor 5357, any other device gets the null backend
            if (device.getVendorId() == 5357) {
                switch (device.getProductId()) {
                    case 4096:
                        newBackend = new PowerAwareDevice();
                        break;
                    case 4098:
                        newBackend = new LegacyDevice();
                        break;
                    case 4099:
                        newBackend = new DspAdvancedParams();
                        break;
                    case 4113:
                        newBackend = new SimpleProtocol();
                        break;
                    case 4114:
                        newBackend = new ExtendedProtocol();
                        break;
                    default:
                        newBackend = new NullDspDevice();
                        break;
                }
            } else {
                newBackend = new NullDspDevice();
            }
            // The new backend is stored before it is opened, so listeners are attached to it, and
            // a failure makes reset close this new backend rather than the previous one.
            backend = newBackend;

            // Every registered listener is copied onto the new backend before backend.open runs,
            // so they are in place when the device session starts.
            synchronized (this.listeners) {
                Iterator<DeviceFlags> it = this.listeners.iterator();
                while (it.hasNext()) {
                    backend.addListener(it.next());
                }
            }
            backend.open(device, connection);
        } catch (IOException e) {
            reset();
            throw e;
        }
    }

    public float getMaxGain() {
        return backend.getMaxGain();
    }

    public float getMaxVolume() {
        return backend.getMaxVolume();
    }

    public float getVolume() {
        return backend.getVolume();
    }

    /**
     * The volume, gain, monitor mix and HPF setters forward without any isEnabled check, so range
     * handling is left to the backend.
     */
    public void setVolume(float volume) {
        backend.setVolume(volume);
    }

    public void setGain(float gainDb) {
        backend.setGain(gainDb);
    }

    public float getMinGain() {
        return backend.getMinGain();
    }

    public int getVendorId() {
        return backend.getVendorId();
    }

    /**
     * The call is silently ignored when the backend does not enable MODE, and no error reaches the
     * caller.
     */
    public void setMode(int value) {
        if (backend.isEnabled(Parameter.MODE)) {
            backend.setMode(value);
        }
    }

    /**
     * 0 is returned when MODE is off, so a real mode 0 cannot be told apart from an unsupported
     * feature.
     */
    public int getMode() {
        if (backend.isEnabled(Parameter.MODE)) {
            return backend.getMode();
        }
        return 0;
    }

    public void setMonitorMix(int target) {
        backend.setMonitorMix(target);
    }

    public void setHpf(HpfMode value) {
        backend.setHpf(value);
    }

    public void setMute(boolean value) {
        if (backend.isEnabled(Parameter.MUTE)) {
            backend.setMute(value);
        }
    }

    /**
     * Gated getters like this one return the UNKNOWN constant, without asking the backend, when
     * their Parameter is disabled, so callers can show "unknown" without a separate capability
     * check.
     */
    public Switch getStereoSwapMode() {
        return backend.isEnabled(Parameter.STEREO_SWAP) ? backend.getStereoSwapMode() : Switch.UNKNOWN;
    }

    public void setStereoSwap(Switch isStereoSwap) {
        if (backend.isEnabled(Parameter.STEREO_SWAP)) {
            backend.setStereoSwap(isStereoSwap);
        }
    }

    public StereoMode getStereoMode() {
        return backend.isEnabled(Parameter.STEREO_MODE) ? backend.getStereoMode() : StereoMode.UNKNOWN;
    }

    public void setStereoMode(StereoMode mode) {
        if (backend.isEnabled(Parameter.STEREO_MODE)) {
            backend.setStereoMode(mode);
        }
    }

    public StereoWidth getStereoWidthMode() {
        return backend.isEnabled(Parameter.STEREO_WIDTH) ? backend.getStereoWidthMode() : StereoWidth.UNKNOWN;
    }

    public void setStereoWidth(StereoWidth mode) {
        if (backend.isEnabled(Parameter.STEREO_WIDTH)) {
            backend.setStereoWidth(mode);
        }
    }

    public Switch getLockMode() {
        return backend.isEnabled(Parameter.LOCK) ? backend.getLockMode() : Switch.UNKNOWN;
    }

    public void setLock(Switch lock) {
        if (backend.isEnabled(Parameter.LOCK)) {
            backend.setLock(lock);
        }
    }

    public Switch getLimiterMode() {
        return backend.isEnabled(Parameter.LIMITER) ? backend.getLimiterMode() : Switch.UNKNOWN;
    }

    public void setLimiter(Switch limiter) {
        if (backend.isEnabled(Parameter.LIMITER)) {
            backend.setLimiter(limiter);
        }
    }

    public void setSm7Eq(EqPreset sm7Eq) {
        if (backend.isEnabled(Parameter.SM7_EQ)) {
            backend.setSm7Eq(sm7Eq);
        }
    }

    public EqPreset getSm7Eq() {
        return backend.isEnabled(Parameter.SM7_EQ) ? backend.getSm7EqMode() : EqPreset.UNKNOWN;
    }

    public void setEqBand(int band, GainStep step) {
        if (backend.isEnabled(Parameter.EQ)) {
            backend.setEqBand(band, step);
        }
    }

    /**
     * band is passed through unchecked, so its valid range is up to the backend. With EQ disabled,
     * any band reads as UNKNOWN.
     */
    public GainStep getEqBand(int band) {
        return backend.isEnabled(Parameter.EQ) ? backend.getEqBand(band) : GainStep.UNKNOWN;
    }

    /**
     * Mode names are returned even when MODE is not enabled.
     */
    public String getModeName(int mode) {
        return backend.getModeName(mode);
    }

    public void setBoost(BoostLevel boost) {
        if (backend.isEnabled(Parameter.BOOST)) {
            backend.setBoost(boost);
        }
    }

    public BoostLevel getBoost() {
        return backend.isEnabled(Parameter.BOOST) ? backend.getBoostLevel() : BoostLevel.UNKNOWN;
    }

    public void setMetering(Switch metering) {
        if (backend.isEnabled(Parameter.METERING)) {
            backend.setMetering(metering);
        }
    }

    public Switch getMetering() {
        return backend.isEnabled(Parameter.METERING) ? backend.getMeteringMode() : Switch.UNKNOWN;
    }

    public void setDimming(Switch dimming) {
        if (backend.isEnabled(Parameter.DIMMING)) {
            backend.setDimming(dimming);
        }
    }

    public Switch getDimming() {
        return backend.isEnabled(Parameter.DIMMING) ? backend.getDimmingMode() : Switch.UNKNOWN;
    }

    /**
     * Both compressor setters share the COMPRESSOR gate: this one toggles the compressor with a
     * Switch, and setCompressor picks a CompressorMode.
     */
    public void setCompressorEnabled(Switch compressor) {
        if (backend.isEnabled(Parameter.COMPRESSOR)) {
            backend.setCompressorEnabled(compressor);
        }
    }

    public void setCompressor(CompressorMode compressor) {
        if (backend.isEnabled(Parameter.COMPRESSOR)) {
            backend.setCompressor(compressor);
        }
    }

    public CompressorMode getCompressor() {
        return backend.isEnabled(Parameter.COMPRESSOR) ? backend.getCompressorMode() : CompressorMode.UNKNOWN;
    }

    public float getGain() {
        return backend.getGain();
    }

    public Switch getBassTamer() {
        return backend.isEnabled(Parameter.BASS_TAMER) ? backend.getBassTamerMode() : Switch.UNKNOWN;
    }

    public float getMinVolume() {
        return backend.getMinVolume();
    }

    public Switch getDeesser() {
        return backend.isEnabled(Parameter.DEESSER) ? backend.getDeesserMode() : Switch.UNKNOWN;
    }

    public AlcMode getAlc() {
        return backend.isEnabled(Parameter.ALC) ? backend.getAlcMode() : AlcMode.UNKNOWN;
    }

    /**
     * The backend is read directly with no HPF check, so a backend without HPF decides what this
     * returns.
     */
    public HpfMode getHpf() {
        return backend.getHpfMode();
    }
}
