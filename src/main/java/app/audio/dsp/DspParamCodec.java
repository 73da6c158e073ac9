/*
 * Maps DSP settings to register commands and decodes the device's replies. Most replies have three
 * space-separated tokens, with a hex register id second and a value code third. The isXReply
 * methods route a reply by that id, the decodeX methods turn the code back into a switch or enum,
 * and the request methods build reads and writes for the same ids. Code tables are indexed by enum
 * ordinal in both directions, so a value written by a set request decodes to the same constant.
 * DSP mode uses named commands instead of register ids.
 */
package app.audio.dsp;

import android.util.Pair;
import app.audio.dsp.AudioDeviceController.CompressorMode;
import app.audio.dsp.AudioDeviceController.GainStep;
import app.audio.dsp.AudioDeviceController.Parameter;
import app.audio.dsp.AudioDeviceController.Switch;

import java.util.regex.Pattern;

/**
 * Shared register codes, requests and response decoding for the DSP parameter codecs.
 */
public abstract class DspParamCodec extends CommandProtocol {

    /**
     * Used with matches(), which must cover the whole input, so only a reply of digits alone
     * passes.
     */
    public static final Pattern DIGITS_ONLY = Pattern.compile("^[0-9]+");

    /**
     * getModeName looks these up 1-based: mode 1 is "Vocal" and mode 5 is "Flat".
     */
    public static final String[] MODE_NAMES = {
            "Vocal",
            "Sing",
            "Acoustic",
            "Band",
            "Flat",
    };

    /** Register values per EQ band (rows) and gain step (columns). */
    public static final String[][] EQ_CODES = new String[][]{
            {
                    "007EE76BFF05EC8C007B39E100FA08FCFF85D43C", "007F2E25FF0599E5007B478400FA5E5DFF858299",
                    "007F7455FF054BEB007B513A00FAAEF9FF853555", "007FBA35FF050261007B570B00FAFB14FF84EC35",
                    "00800000FF04BD12007B58FB00FB42EEFF84A705", "008045F1FF047BC7007B570B00FB86C5FF84658F",
                    "00808C44FF043E51007B513B00FBC6D1FF8427A3", "0080D335FF040483007B478500FC0348FF83ED10", "0000000000000000000000000000000000000000",
            },
            {
                    "007B9B0BFF0EDAEA0075CAE400F12516FF8E9A12", "007CBBE7FF0D599A00762BBF00F2A666FF8D185A", "007DD59BFF0BFE1E00766DE500F401E2FF8BBC80", "007EEB40FF0AC5200076919200F53AE0FF8A832E",
                    "0080000000000000000000000000000000000000", "0081171BFF08AE6500767D0100F7519BFF886BE4", "008233F0FF07CB15007643BA00F834EBFF878856", "008359FEFF06FF1C0075E9DC00F900E4FF86BC26",
                    "0000000000000000000000000000000000000000"
            },
            {
                    "00703748FF385BFA005B560300C7A406FFB472B6", "00741373FF33CF57005C1D4A00CC30A9FFAFCF42",
                    "0077F978FF2F93B3005C882500D06C4DFFAB7E63", "007BF04CFF2BA752005C915F00D458AEFFA77E55",
                    "0080000000000000000000000000000000000000", "008431C6FF24B1FA005B682300DB4E06FFA06616",
                    "00888FF7FF21A282005A28C300DE5D7EFF9D4745", "008D2620FF1ED59400586D9400E12A6CFF9A6C4C", "0000000000000000000000000000000000000000",
            },
            {
                    "005ACB9CFFA265A800299443005D9A58FFFBA021", "0062FF37FF9D357F0028B6F60062CA81FFF449D3",
                    "006BE1CBFF98133C002717070067ECC4FFED072E", "007585A2FF9307300024966B006CF8D0FFE5E3F3",
                    "0080000000000000000000000000000000000000", "008B6985FF894FF9001C6FFC0076B007FFD8267F",
                    "0097DEA0FF84B1F000168287007B4E10FFD19ED9", "00A58005FF804427000F248D007FBBD9FFCB5B6F", "0000000000000000000000000000000000000000",
            },
            {
                    "004B466FFFFCF355000CEFE0004809C1FFE2CC9C", "0055F236FFF6BB37000EEC3C0040139CFFE452BA",
                    "00622473FFEED59A00115EAD0037F780FFE5AFC6", "00701434FFE4EDE20014633E002FB994FFE6E118",
                    "00800000FFD8A1AA00181BB200275E56FFE7E44E", "00922EC6FFC97EE3001CB06F001EEA8FFFE8B75A",
                    "00A6F0EEFFB701AE002251920016634CFFE95886", "00BEA18AFFA0920700293821000DCDCCFFE9C682", "0000000000000000000000000000000000000000",
            }
    };

    /**
     * The index is the CompressorMode ordinal, both for decodeCompressorLevel and for
     * compressorLevelSetRequest, so the order must follow CompressorMode.
     */
    public static final String[] COMPRESSOR_CODES = new String[]{
            "00800000007FF25900000DA7", "00E66666007FF25900000DA7", "0190A3D7007FF25900000DA7", "02CCCCCD007FF25900000DA7",
    };

    /**
     * Takes the last token after turning NUL characters into spaces; trailing NULs become trailing
     * empty tokens, which split drops. The two codes are the ones muteSetRequest writes for ON and
     * OFF, and any other code throws.
     */
    @Override
    public Switch decodeMuteResponse(String response) throws ProtocolException {
        String[] split = response.replace('\0', ' ').split(" ");
        String code = split[split.length - 1];
        if ("0000000000002000".equals(code))
            return Switch.ON;
        if ("0080000000002000".equals(code))
            return Switch.OFF;
        throw new ProtocolException("decodeMuteResponse: invalid response '" + response + "'");
    }

    /**
     * Same last-token rule as decodeMuteResponse, matched against the two codes that
     * compressorSetRequest writes.
     */
    @Override
    public Switch decodeCompressorState(String response) throws ProtocolException {
        String[] split = response.replace('\0', ' ').split(" ");
        String code = split[split.length - 1];
        if ("00000001".equals(code))
            return Switch.ON;
        if ("00000000".equals(code))
            return Switch.OFF;
        throw new ProtocolException("decodeCompressorResponse(): invalid response: '" + response + "'");
    }

    /**
     * Same last-token rule, matched against the two codes that limiterSetRequest writes.
     */
    @Override
    public Switch decodeLimiterState(String response) throws ProtocolException {
        String[] split = response.replace('\0', ' ').split(" ");
        String code = split[split.length - 1];
        if ("0000000000800000".equals(code))
            return Switch.ON;
        if ("0080000000000000".equals(code))
            return Switch.OFF;
        throw new ProtocolException("decodeLimiterResponse: invalid response '" + response + "'");
    }

    /**
     * An "OK" acknowledgement returns currentDspMode unchanged. Otherwise the trimmed reply is
     * parsed as a decimal integer, so "3" gives 3. Any failure, including a null reply, ends in a
     * ProtocolException.
     */
    @Override
    public int decodeMode(String response) throws ProtocolException {
        try {
            if (response.trim().equals("OK")) {
                return currentDspMode;
            }
            try {
                return Integer.parseInt(response.trim());
            } catch (Exception e) {
                throw new ProtocolException("decodeModeResponse: invalid integer");
            }
        } catch (Exception e2) {
            throw new ProtocolException("decodeModeResponse: invalid integer");
        }
    }

    @Override
    public CompressorMode decodeCompressorLevel(String response) throws ProtocolException {
        String[] split = response.split(" ");
        // Requires exactly "0B" as the id. The code's index in COMPRESSOR_CODES picks the
        // CompressorMode, and an unlisted code falls through to the throw.
        if (split.length == 3 && split[1].equals("0B")) {
            CompressorMode matching = null;
            String code = split[2];
            for (int i = 0; i < COMPRESSOR_CODES.length; i++) {
                if (COMPRESSOR_CODES[i].equals(code)) {
                    matching = CompressorMode.values()[i];
                    break;
                }
            }
            if (matching != null) {
                return matching;
            }
        }
        throw new ProtocolException("decodeCompressorLevelResponse(): invalid response: '" + response + "'");
    }

    @Override
    public Pair<Integer, GainStep> decodeEqResponse(String response) throws ProtocolException {
        String[] split = response.split(" ");
        if (split.length == 3) {
            try {
                String id = split[1];
                String code = split[2];
                // Ids 0x23 to 0x27 map to bands 0 to 4. For "x 25 <code>" the id is 37 and the
                // band is 2, and the code's column in that row gives the GainStep ordinal.
                int band = Integer.parseInt(id.trim(), 16) - 35;
                if (band >= 0 && band <= 4) {
                    GainStep matching = null;
                    int i = 0;
                    while (i < EQ_CODES[band].length) {
                        if (EQ_CODES[band][i].equals(code)) {
                            matching = GainStep.values()[i];
                            break;
                        }
                        i++;
                    }
                    // An OFF match is reported as PLUS_0DB.
                    if (matching == GainStep.OFF) {
                        matching = GainStep.PLUS_0DB;
                    }
                    if (matching != null) {
                        return new Pair<>(band, matching);
                    }
                }
            } catch (Exception e) {
                // Any exception while parsing the id or looking up the step is reported as a
                // ProtocolException.
                throw new ProtocolException("decodeEqResponse(): invalid response: '" + response + "'");
            }
        }
        // Also reached for a wrong token count, a band outside 0 to 4, or a code that is not in
        // the band's row.
        throw new ProtocolException("decodeEqResponse(): invalid response: '" + response + "'");
    }

    @Override
    public boolean isEqReply(String response) {
        boolean result = false;
        String[] split = response.split(" ");
        if (split.length != 3)
            return false;
        try {
            int id = Integer.parseInt(split[1], 16);
            // Decimal 35 to 39 are ids 0x23 to 0x27, the same five bands that decodeEqResponse
            // accepts.
            if (35 <= id && id < 40)
                result = true;
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    @Override
    public boolean isMuteReply(String response) {
        boolean result = false;
        try {
            String[] split = response.split(" ");
            if (split.length == 3) {
                // Register 0x29 is the one that muteSetRequest writes.
                if (Integer.parseInt(split[1], 16) == 0x29) {
                    result = true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    @Override
    public boolean isCompressorStateReply(String response) {
        boolean result = false;
        try {
            String[] split = response.split(" ");
            if (split.length == 3) {
                // Register 0x1D is the one read by compressorStateRequest and written by
                // compressorSetRequest.
                if (Integer.parseInt(split[1], 16) == 0x1D) {
                    result = true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    @Override
    public boolean isCompressorLevelReply(String response) {
        boolean result = false;
        try {
            String[] split = response.split(" ");
            if (split.length == 3) {
                // Register 0x0B is the one used by compressorLevelRequest and
                // compressorLevelSetRequest.
                if (Integer.parseInt(split[1], 16) == 0x0B) {
                    result = true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    @Override
    public boolean isLimiterReply(String response) {
        boolean result = false;
        try {
            String[] split = response.split(" ");
            if (split.length == 3) {
                // Register 0x1F is the one used by limiterStateRequest and limiterSetRequest.
                if (Integer.parseInt(split[1], 16) == 0x1F) {
                    result = true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    @Override
    public boolean isAckResponse(String response) {
        // Accepts "OK" after trimming, or a reply of digits only. The pattern is applied to the
        // untrimmed reply, so "12 " is not an acknowledgement.
        return response.trim().equals("OK") || DIGITS_ONLY.matcher(response).matches();
    }

    @Override
    public boolean isEnabled(Parameter param) {
        int ordinal = param.ordinal();
        // Enabled parameters are chosen by ordinal, so this set changes meaning if the Parameter
        // constants are reordered.
        return ordinal == 2 || ordinal == 3 || ordinal == 4 || ordinal == 5 || ordinal == 6 || ordinal == 14
                || ordinal == 15;
    }

    @Override
    public String getModeName(int mode) {
        // mode is 1-based, so 0, negatives and anything past 5 give "N/A".
        if (mode > 0 && mode <= MODE_NAMES.length) {
            return MODE_NAMES[mode - 1];
        }
        return "N/A";
    }

    @Override
    public void resetDeviceState() {
        // Both values go to UNKNOWN before the refresh calls, so no stale value is kept as current
        // until the device answers.
        compressorState = Switch.UNKNOWN;
        compressorMode = CompressorMode.UNKNOWN;
        refreshCompressorState();
        refreshCompressorMode();
    }

    @Override
    public boolean supportsAdvancedParams() {
        return true;
    }

    @Override
    public Command compressorStateRequest() {
        return new Command(buildReadCommand("1D"), 200);
    }

    @Override
    public Command compressorLevelRequest() {
        return new Command(buildReadCommand("0B"), 200);
    }

    @Override
    public Command limiterStateRequest() {
        return new Command(buildReadCommand("1F"), 100);
    }

    @Override
    public Command dspModeRequest() {
        // DSP mode is read by name rather than by register id, and its reply is handled by
        // decodeMode.
        return new Command(buildNamedReadCommand("dspMode"), 100);
    }

    @Override
    public Command eqBandQueryRequest(int band) {
        // band is 1-based: band 1 gives 35, which is sent as "23", and decodeEqResponse reports
        // the reply as band 0.
        String code = Integer.toString(band - 1 + 35, 16).toUpperCase();
        return new Command(buildReadCommand(code), 100);
    }

    @Override
    public Command eqBandRequest(int band, GainStep gain) {
        // band is 1-based here too: band 3 gives row 2 and id "25". Band 0 or a band above 5
        // throws ArrayIndexOutOfBoundsException from EQ_CODES.
        int i = band - 1;
        String id = Integer.toString(i + 35, 16).toUpperCase();
        // The column is the GainStep ordinal, the same index that decodeEqResponse maps back.
        String code = EQ_CODES[i][gain.ordinal()];
        return new Command(buildWriteCommand(id, code), 100);
    }

    @Override
    public Command muteSetRequest(Switch value) {
        // The ON and OFF codes here are the ones that decodeMuteResponse recognises.
        return new Command(buildWriteCommand("29", value == Switch.ON ? "0000000000002000" : "0080000000002000"), 100);
    }

    @Override
    public Command compressorSetRequest(Switch value) {
        return new Command(buildWriteCommand("1D", value == Switch.ON ? "00000001" : "00000000"), 200);
    }

    @Override
    public Command compressorLevelSetRequest(CompressorMode level) {
        // Indexed by ordinal, as decodeCompressorLevel expects; the table has four entries, so
        // only ordinals 0 to 3 fit.
        return new Command(buildWriteCommand("0B", COMPRESSOR_CODES[level.ordinal()]), 100);
    }

    @Override
    public Command limiterSetRequest(Switch value) {
        String code = value == Switch.ON ? "0000000000800000" : "0080000000000000";
        return new Command(buildWriteCommand("1F", code), 100);
    }

    @Override
    public Command dspModeSetRequest(int dspMode) {
        // The mode is sent in lowercase hex without padding, so 10 becomes "a" and 3 becomes "3".
        return new Command(buildNamedWriteCommand("dspMode", Integer.toString(dspMode, 16)), 100);
    }

}
