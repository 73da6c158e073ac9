/*
 * Builds commands and parses replies for a DSP variant with seven named modes, four EQ presets,
 * de-esser, bass tamer, ALC, dimming and metering. Named settings use "name value" text such as
 * "dimMode on", while block settings use literal "getBlock"/"setBlock" strings and regex patterns
 * over "block <id> <code>" replies. Each setting pairs an is...Response check, which uses
 * matches() on the whole reply, with a decode method that maps the captured group to an enum value
 * and throws ProtocolException when the pattern is absent. Table and enum positions must stay
 * aligned, as eqSetCommand writes the preset's ordinal straight into the block code.
 */
package app.audio.dsp;

import android.util.Pair;

import app.audio.dsp.AudioDeviceController.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleProtocol extends AbstractDspProtocol {
    /**
     * One-based names for dspModeName: 1 is "Manual", 2 to 7 are the automatic variants, and
     * anything outside 1 to 7 gives "N/A".
     */
    public static final String[] modeNames = new String[] {
            "Manual",
            "Auto (Close, Neutral)",
            "Auto (Close, Darker)",
            "Auto (Close, Brighter)",
            "Auto (Far, Neutral)",
            "Auto (Far, Darker)",
            "Auto (Far, Brighter)",
    };
    public static final Pattern dspModePattern = Pattern.compile("dspMode=([0-9])");
    /**
     * Accepts a single trailing digit from 0 to 3, so a block 31 reply with any other digit is
     * neither recognised nor decoded.
     */
    public static final Pattern eqPattern = Pattern.compile("block 31 0000000([0-3])");
    /**
     * "0*" lets the block id carry any number of leading zeros, so "block 2 ..." and "block 02
     * ..." both match; only the two listed codes are accepted.
     */
    public static final Pattern deesserPattern = Pattern.compile("block 0*2 (0000000000800000|0080000000000000)");
    public static final Pattern bassTamerPattern = Pattern.compile("block 0*3 (0000000000800000|0080000000000000)");
    /**
     * Four ALC codes are accepted; any other value under block 21 is not treated as an ALC reply.
     */
    public static final Pattern alcPattern = Pattern.compile("block 21 (009B292E|1B9B292E|239B292E|6B9B292E)");
    public static final Pattern dimPattern = Pattern.compile("dimMode=(on|off)");
    public static final Pattern meterPattern = Pattern.compile("meterMode=(on|off)");
    /**
     * Monitor mix level codes, returned by getMonitorMixLevels.
     */
    public static final String[] monitorMixCodes = new String[]{
            "000020C5004026E7",
            "000020C5004026E7",
            "00004161004026E7",
            "00008274004026E7",
            "00010449004026E7",
            "00020756004026E7",
            "00040C37004026E7",
            "0005B7B1004026E7",
            "00081385004026E7",
            "000B6873004026E7",
            "00101D3F004026E7",
            "00144961004026E7",
            "00198A13004026E7",
            "002026F3004026E7",
            "002026F30032F52D",
            "002026F300287A27",
            "002026F3002026F3",
            "002026F30016C311",
            "002026F300101D3F",
            "002026F3000B6873",
            "002026F300081385",
            "002026F300040C37",
            "002026F300020756",
            "002026F300010449",
            "002026F300008274",
            "002026F300004161",
            "002026F3000020C5"
    };

    @Override
    public void resetState() {
        // The chained assignment puts both bass tamer and de-esser back to UNKNOWN; the inherited
        // reset helpers are called after the fields are cleared.
        alcMode = AlcMode.UNKNOWN;
        bassTamerMode = deesserMode = Switch.UNKNOWN;
        lastResponse = null;

        resetDimming();
        resetCompressor();
        resetEq();
        resetMeter();
        resetStereoWidth();
        resetStereoMode();
    }

    @Override
    public String dspModeName(int mode) {
        if (mode > 0 && mode <= modeNames.length)
            return modeNames[mode - 1];
        else
            return "N/A";
    }

    @Override
    public Command dspModeCommand() {
        return new Command(formatQuery("dspMode"), 100);
    }

    @Override
    public Command dspModeSetCommand(int mode) {
        // Mode is sent as hex text; for modes 1 to 7 this equals the decimal digit
        // decodeModeNumber reads back, e.g. 7 gives "7".
        return new Command(formatParam("dspMode", Integer.toString(mode, 16)), 100);
    }

    @Override
    public boolean isMeterModeResponse(String response) {
        return meterPattern.matcher(response).matches();
    }

    @Override
    public Switch decodeMeterMode(String response) throws CommandProtocol.ProtocolException {
        Matcher m = meterPattern.matcher(response);
        if (m.matches()) {
            String str = m.group(1);
            // The pattern admits only "on" or "off", so every non-"on" match here is "off".
            return str.equals("on") ? Switch.ON : Switch.OFF;
        } else
            throw new CommandProtocol.ProtocolException("decodeMeteringResponse: response doesn't match pattern");
    }

    @Override
    public Command meterSetCommand(Switch mode) {
        String modeStr = mode == Switch.ON ? "on" : "off";
        // Sends e.g. "meterMode on" as raw bytes without the inherited format helpers; any mode
        // other than ON, including UNKNOWN, is sent as "off".
        return new Command(String.format("%s %s", "meterMode", modeStr).getBytes(), 100);
    }

    @Override
    public boolean isDimResponse(String response) {
        return dimPattern.matcher(response).matches();
    }

    @Override
    public Switch decodeDimMode(String response) throws CommandProtocol.ProtocolException {
        Matcher m = dimPattern.matcher(response);
        if (m.matches()) {
            String str = m.group(1);
            return str.equals("on") ? Switch.ON : Switch.OFF;
        } else
            throw new CommandProtocol.ProtocolException("decodeDimmingResponse: response doesn't match pattern");
    }

    @Override
    public Command dimSetCommand(Switch mode) {
        String modeStr = mode == Switch.ON ? "on" : "off";
        // Same shape as meterSetCommand: "dimMode on" or "dimMode off", with non-ON modes sent as
        // "off".
        return new Command(String.format("%s %s", "dimMode", modeStr).getBytes(), 100);
    }

    @Override
    public Command dimModeCommand() {
        return new Command(formatQuery("dimMode"), 100);
    }

    @Override
    public Command meterModeCommand() {
        return new Command(formatQuery("meterMode"), 100);
    }

    @Override
    public boolean supportsFeature(Parameter feature) {
        // features are identified by their position in Parameter
        switch (feature.ordinal()) {
            // Ordinals 3, 20 and 22 to 26 return true without consulting the base class;
            // reordering Parameter changes which features these cases enable.
            case 3:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                return true;
            default:
                return super.supportsFeature(feature);
        }
    }

    @Override
    public boolean isFeatureAvailable() {
        return true;
    }

    @Override
    public int decodeModeNumber(String response) throws CommandProtocol.ProtocolException {
        try {
            Matcher m = dspModePattern.matcher(response);
            if (m.matches()) {
                String str = m.group(1);
                return Integer.parseInt(str);
            } else
                throw new CommandProtocol.ProtocolException("decodeModeResponse: response doesn't match pattern");
        } catch (Exception ex) {
            // Every failure, including the mismatch thrown just above, is rewrapped with a
            // "decodeModeResponse: " prefix.
            throw new CommandProtocol.ProtocolException("decodeModeResponse: " + ex.getMessage());
        }
    }

    @Override
    public boolean isDspModeResponse(String response) {
        return dspModePattern.matcher(response).matches();
    }

    @Override
    public boolean isEqResponse(String response) {
        return eqPattern.matcher(response).matches();
    }

    @Override
    public EqPreset decodeEqMode(String response) throws CommandProtocol.ProtocolException {
        Matcher m = eqPattern.matcher(response);
        // find() is looser than the matches() in isEqResponse, so a reply with extra text around
        // "block 31 0000000N" still decodes here; digit 0 gives EQ_OFF and 3 gives EQ_HP_PRESENCE.
        if (m.find()) {
            String n = m.group(1);
            switch (n) {
                case "0": return EqPreset.EQ_OFF;
                case "1": return EqPreset.EQ_HP;
                case "2": return EqPreset.EQ_PRESENCE;
                case "3": return EqPreset.EQ_HP_PRESENCE;
                default: return EqPreset.UNKNOWN;
            }
        } else
            throw new CommandProtocol.ProtocolException("decodeSm7EqResponse(): invalid response: '" + response + "'");
    }

    @Override
    public boolean isBassTamerResponse(String response) {
        return bassTamerPattern.matcher(response).matches();
    }

    @Override
    public boolean isDeesserResponse(String response) {
        return deesserPattern.matcher(response).matches();
    }

    @Override
    public Switch decodeBassTamerMode(String response) throws CommandProtocol.ProtocolException {
        Matcher m = bassTamerPattern.matcher(response);
        if (m.find()) {
            switch (m.group(1)) {
                // "0080000000000000" means ON and "0000000000800000" means OFF; decodeDeesserMode
                // uses the same mapping.
                case "0080000000000000": return Switch.ON;
                case "0000000000800000": return Switch.OFF;
                default: return Switch.UNKNOWN;
            }
        } else
            throw new CommandProtocol.ProtocolException("decodeBassTamerResponse(): invalid response: '" + response + "'");
    }

    @Override
    public Switch decodeDeesserMode(String response) throws CommandProtocol.ProtocolException {
        Matcher m = deesserPattern.matcher(response);
        if (m.find()) {
            switch (m.group(1)) {
                case "0080000000000000": return Switch.ON;
                case "0000000000800000": return Switch.OFF;
                default: return Switch.UNKNOWN;
            }
        } else
            throw new CommandProtocol.ProtocolException("decodeDeesserResponse(): invalid response: '" + response + "'");
    }

    @Override
    public boolean isAlcResponse(String response) {
        return alcPattern.matcher(response).matches();
    }

    @Override
    public AlcMode decodeAlcMode(String response) throws CommandProtocol.ProtocolException {
        Matcher m = alcPattern.matcher(response);
        // As with EQ, find() accepts the code embedded in a longer reply; the four captured codes
        // map to ALC_OFF, ALC_6DB, ALC_12DB and ALC_18DB.
        if (m.find()) {
            switch (m.group(1)) {
                case "009B292E": return AlcMode.ALC_OFF;
                case "1B9B292E": return AlcMode.ALC_6DB;
                case "239B292E": return AlcMode.ALC_12DB;
                case "6B9B292E": return AlcMode.ALC_18DB;
                default: return AlcMode.UNKNOWN;
            }
        } else
            throw new CommandProtocol.ProtocolException("decodeAlcResponse(): invalid response: '" + response + "'");
    }

    @Override
    public Command eqQueryCommand() {
        // Block queries are literal strings whose ids must stay in step with the patterns above,
        // e.g. "getBlock 03" pairs with "block 0*3" in bassTamerPattern.
        return new Command("getBlock 31".getBytes(), 100);
    }

    @Override
    public Command bassTamerQueryCommand() {
        return new Command("getBlock 03".getBytes(), 100);
    }

    @Override
    public Command eqSetCommand(EqPreset eq) {
        String blockId = "31";
        // Appends the preset's ordinal as the last digit, e.g. ordinal 2 gives "setBlock 31
        // 00000002", which decodeEqMode maps back to EQ_PRESENCE; an ordinal of 10 or more gives a
        // code eqPattern cannot match.
        String cmd = "setBlock " + blockId + " 0000000" + eq.ordinal();
        return new Command(cmd.getBytes(), 100);
    }

    @Override
    public Command deesserQueryCommand() {
        return new Command("getBlock 02".getBytes(), 100);
    }

    @Override
    public Command alcStatusCommand() {
        return new Command("getBlock 21".getBytes(), 100);
    }

    @Override
    public String[] getMonitorMixLevels() {
        // Returns the shared static array itself, so a caller that writes into it changes the
        // table for every instance.
        return monitorMixCodes;
    }
}
