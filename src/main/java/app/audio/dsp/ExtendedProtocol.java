/*
 * Turns device settings into text commands and parses the device's text replies for a DSP variant
 * with five named modes, five EQ bands, stereo mode and width, channel swap and a high-pass
 * filter. Most settings live in numbered blocks. Query and set builders pass a hex block id and a
 * code from one of the static tables. Each is...Response check and its decode method split a reply
 * on spaces, check the token count and block id, then look the code up. A code's table position
 * equals its enum ordinal, so tables and enums must stay in the same order. initializeSession logs
 * in, waits for the swap state and wraps the base session setup around it.
 */
package app.audio.dsp;

import android.util.Pair;

import app.audio.dsp.AudioDeviceController.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtendedProtocol extends AbstractDspProtocol {
    /**
     * Display names for DSP modes; dspModeName maps device mode 1 to index 0, so "Vocal" is mode 1
     * and "Flat" is mode 5.
     */
    public static final String[] modeLabels = new String[] {
            "Vocal",
            "Sing",
            "Acoustic",
            "Band",
            "Flat"
    };
    /**
     * Captures exactly one decimal digit, and matches() needs the whole reply, so "dspMode=12" is
     * rejected.
     */
    public static final Pattern dspModePattern = Pattern.compile("dspMode=([0-9])");
    /**
     * Gain codes indexed by GainStep ordinal for eqBandSetCommand; decodeEqBand scans from index 0
     * and keeps the first hit, so "00000004", which sits at indexes 4 and 8, decodes to the
     * constant at ordinal 4.
     */
    public static final String[] eqBandCodes = new String[] {
            "00000000",
            "00000001",
            "00000002",
            "00000003",
            "00000004",
            "00000005",
            "00000006",
            "00000007",
            "00000004"
    };
    /**
     * Stereo mode codes indexed by StereoMode ordinal; decodeStereoMode indexes this array with
     * the ordinal of every StereoMode constant, so StereoMode must not have more constants than
     * this array has entries.
     */
    public static final String[] stereoModeCodes = new String[] {
            "00800000000000000000000000000000",
            "00000000008000000000000000000000",
            "00000000000000000080000000000000",
            "00000000000000000000000000800000",
            "ffffffff"
    };
    /**
     * Stereo width codes indexed by StereoWidth ordinal, running from "0000000A" at ordinal 0 down
     * to "00000000" at ordinal 10; matching ignores case, so a reply code of "0000000a" still
     * decodes to ordinal 0.
     */
    public static final String[] stereoWidthCodes = new String[] {
            "0000000A", "00000009", "00000008", "00000007", "00000006", "00000005",
            "00000004", "00000003", "00000002", "00000001", "00000000", "ffffffff"
    };
    public static final Pattern noReplyPattern = Pattern.compile("\\[No Reply]");
    public static final Pattern failedPattern = Pattern.compile("\\[Failed]");
    public static final Pattern hostPattern = Pattern.compile("host=(.*)");
    public static final Pattern inDepthPattern = Pattern.compile("inDepth=(.*)");
    public static final Pattern helpPattern = Pattern.compile("Enter 'help' or '\\?' for help\\.");
    public static final Pattern noSuchCommandPattern = Pattern.compile("No such command:(.*)");
    public static final Pattern suPattern = Pattern.compile("su=(.*)");
    public static final Pattern currentRatePattern = Pattern.compile("CurrentRate=(.*)");
    public static final Pattern cleanBufferPattern = Pattern.compile("cleanUsbBuffer");
    public static final Pattern lockedPattern = Pattern.compile("Locked");
    public static final Pattern audioMutePattern = Pattern.compile("audioMute=(.*)");
    /**
     * Monitor mix level codes, handed out by getMonitorMixLevels.
     */
    public static final String[] monitorMixCodes = new String[]{
                "000020C5004026E7",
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
                "00287A27004026E7",
                "0032F52D004026E7",
                "004026E7004026E7",
                "004026E70032F52D",
                "004026E700287A27",
                "004026E7002026F3",
                "004026E700198A13",
                "004026E700144961",
                "004026E700101D3F",
                "004026E7000B6873",
                "004026E700081385",
                "004026E70005B7B1",
                "004026E700040C37",
                "004026E700020756",
                "004026E700010449",
                "004026E7000020C5"
        };

    @Override
    public void resetState() {
        // Cached values go back to UNKNOWN and the last reply is dropped before the inherited
        // reset helpers are called.
        limiterEnabled = Switch.UNKNOWN;
        compressorMode = CompressorMode.UNKNOWN;
        stereoMode = StereoMode.UNKNOWN;
        stereoWidth = StereoWidth.UNKNOWN;
        muteState = Switch.UNKNOWN;
        lastResponse = null;

        resetStereoWidth();
        resetStereoMode();
        resetCompressor();
        resetLimiter();
        resetSwapStereo();
        resetLock();
        resetDimming();
        resetEq();
    }

    @Override
    public boolean isEqBandResponse(String response) {
        // Expects "<word> <hex block> <code>"; a reply without exactly three space-separated
        // tokens is never an EQ reply.
        String[] parts = response.split(" ");
        if (parts.length == 3) {
            try {
                int blockId = Integer.parseInt(parts[1], 16);
                // EQ bands occupy blocks 0x13 to 0x17, so "block 15 00000002" is accepted while a
                // block of 0x18 is not; a non-hex block token is caught and treated as not
                // matching.
                return (blockId >= 0x13 && blockId < 0x18);
            } catch (NumberFormatException ex) {
            }
        }

        return false;
    }

    @Override
    public Pair<Integer, GainStep> decodeEqBand(String response) throws CommandProtocol.ProtocolException {
        GainStep result = null;
        String[] parts = response.split(" ");
        if (parts.length == 3) {
            // The band comes back zero-based relative to 0x13, while eqBandQueryCommand and
            // eqBandSetCommand take a one-based band: block "15" decodes to band 2 but is queried
            // as band 3. This parseInt is not caught, so a non-hex block token raises
            // NumberFormatException rather than ProtocolException.
            int band = Integer.parseInt(parts[1].trim(), 16) - 0x13;
            String gain = parts[2];

            if (band >= 0 && band <= 4) {
                for (int i = 0; i < eqBandCodes.length; i++)
                    if (eqBandCodes[i].equals(gain)) {
                        result = GainStep.values()[i];
                        break;
                    }

                // A decoded OFF is reported as PLUS_0DB, so callers never receive OFF from this
                // method.
                if (result == GainStep.OFF)
                    result = GainStep.PLUS_0DB;

                // A gain code missing from eqBandCodes leaves result null and falls through to the
                // ProtocolException below.
                if (result != null)
                    return new Pair<>(band, result);
            }
        }

        throw new CommandProtocol.ProtocolException("decodeEqResponse(): invalid response: '" + response + "'");
    }
    
    @Override
    public Command dspModeCommand() {
        return new Command(formatQuery("dspMode"), 100);
    }

    @Override
    public Command hpfQueryCommand() {
        // Integer.toHexString gives lowercase digits without padding, e.g. 32 becomes "20" and 10
        // becomes "a"; only the EQ builders upper-case their ids.
        String blockId = Integer.toHexString(32);
        return new Command(formatBlockQuery(blockId), 100);
    }

    @Override
    public boolean isKnownResponse(String response) {
        // True when any of the eleven patterns above covers the entire reply; matches() anchors
        // both ends, so "host=x" passes but " host=x" does not.
        return noReplyPattern.matcher(response).matches() ||
                failedPattern.matcher(response).matches() ||
                hostPattern.matcher(response).matches() ||
                inDepthPattern.matcher(response).matches() ||
                helpPattern.matcher(response).matches() ||
                noSuchCommandPattern.matcher(response).matches() ||
                suPattern.matcher(response).matches() ||
                currentRatePattern.matcher(response).matches() ||
                cleanBufferPattern.matcher(response).matches() ||
                lockedPattern.matcher(response).matches() ||
                audioMutePattern.matcher(response).matches();
    }

    @Override
    public boolean isDspModeResponse(String response) {
        return dspModePattern.matcher(response).matches();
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
            // Every failure, including the ProtocolException thrown just above, is rewrapped with
            // a prefix, so a mismatch surfaces as "decodeModeResponse: decodeModeResponse:
            // response doesn't match pattern".
            throw new CommandProtocol.ProtocolException("decodeModeResponse: " + ex.getMessage());
        }
    }

    @Override
    public boolean supportsFeature(Parameter feature) {
        // features are identified by their position in Parameter
        switch (feature.ordinal()) {
            // Ordinals 3, 5, 8, 9, 10 and 13 return true without consulting the base class;
            // reordering Parameter changes which features these cases enable.
            case 3:
            case 5:
            case 13:
            case 8:
            case 9:
            case 10:
                return true;
            default:
                return super.supportsFeature(feature);
        }
    }

    @Override
    public boolean isFeatureAvailable() {
        return false;
    }

    @Override
    public Command stereoModeQueryCommand() {
        String blockId = Integer.toHexString(7);
        return new Command(formatBlockQuery(blockId), 100);
    }

    @Override
    public Command stereoWidthQueryCommand() {
        String blockId = Integer.toHexString(6);
        return new Command(formatBlockQuery(blockId), 100);
    }

    @Override
    public String[] getMonitorMixLevels() {
        // Returns the shared static array itself, so a caller that writes into it changes the
        // table for every instance.
        return monitorMixCodes;
    }

    @Override
    public boolean isStereoModeResponse(String response) {
        try {
            String[] parts = response.split(" ");
            // The block token is compared numerically, so "07" and "7" both qualify; a non-hex
            // token makes parseInt throw, which is caught as "not this reply".
            return parts.length == 3 && Integer.parseInt(parts[1], 16) == 7;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    @Override
    public boolean isStereoWidthResponse(String response) {
        try {
            String[] parts= response.split(" ");
            // Same three-token check as isStereoModeResponse, here for block 6.
            return parts.length == 3 && Integer.parseInt(parts[1], 16) == 6;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    @Override
    public boolean isSwapStereoResponse(String response) {
        try {
            String[] parts = response.split(" ");
            // Block 10 arrives from the device as hex, so the reply token is "a" or "0a".
            return parts.length == 3 && Integer.parseInt(parts[1], 16) == 10;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    @Override
    public boolean isHpfResponse(String response) {
        try {
            String[] parts = response.split(" ");
            // Block 32 is "20" in hex, the id hpfQueryCommand and hpfSetCommand send.
            return parts.length == 3 && Integer.parseInt(parts[1], 16) == 32;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    @Override
    public StereoMode decodeStereoMode(String response) throws CommandProtocol.ProtocolException {
        StereoMode result = null;
        String[] parts = response.split(" ");
        // Unlike the is...Response checks, this parseInt is not caught, so a non-hex block token
        // escapes as NumberFormatException instead of ProtocolException.
        if (parts.length == 3 && Integer.parseInt(parts[1], 16) == 7) {
            String code = parts[2].trim();
            for (StereoMode e : StereoMode.values())
                if (code.equalsIgnoreCase(stereoModeCodes[e.ordinal()])) {
                    result = e;
                    break;
                }

            if (result != null)
                return result;
        }

        throw new CommandProtocol.ProtocolException("decodeStereoModeResponse(): invalid response: '" + response + "'");
    }

    @Override
    public StereoWidth decodeStereoWidth(String response) throws CommandProtocol.ProtocolException {
        StereoWidth result = null;
        String[] parts= response.split(" ");
        if (parts.length == 3 && Integer.parseInt(parts[1], 16) == 6) {
            String code = parts[2].trim();
            for (StereoWidth e : StereoWidth.values())
                if (code.equalsIgnoreCase(stereoWidthCodes[e.ordinal()])) {
                    result = e;
                    break;
                }

            if (result != null)
                return result;
        }

        throw new CommandProtocol.ProtocolException("decodeStereoWidthResponse(): invalid response: '" + response + "'");
    }

    @Override
    public Switch decodeSwapStereo(String response) throws CommandProtocol.ProtocolException {
        // NUL bytes become spaces before splitting; split drops trailing empty strings, so a reply
        // ending in NULs still leaves the code as the last token.
        String resp = response.replace((char)0, ' ');
        String[] parts = resp.split(" ");
        // Only the last token is checked, not the block id, so any reply ending in one of the two
        // codes below is decoded.
        String val = parts[parts.length - 1];
        if ("0000000000800000".equals(val))
            return Switch.ON;
        else if ("0080000000000000".equals(val))
            return Switch.OFF;
        else
            throw new CommandProtocol.ProtocolException("decodeSwapStereoResponse: invalid response '" + response + "'");
    }

    @Override
    public HpfMode decodeHpfMode(String response) throws CommandProtocol.ProtocolException {
        String resp = response.replace((char)0, ' ');
        String[] parts = resp.split(" ");
        String val = parts[parts.length - 1];
        // Three codes are recognised; hpfSetCommand emits these same strings for HpfMode ordinals
        // 0, 1 and 2.
        if ("00000004".equals(val))
            return HpfMode.HPF_OFF;
        else if ("00000001".equals(val))
            return HpfMode.HPF_75HZ;
        else if ("00000000".equals(val))
            return HpfMode.HPF_150HZ;
        else
            throw new CommandProtocol.ProtocolException("decodeHpfResponse: invalid response '" + response + "'");
    }

    @Override
    public Command stereoModeSetCommand(StereoMode mode) {
        String blockId = Integer.toHexString(7);
        // The mode's ordinal indexes the five-entry table, e.g. ordinal 4 sends "ffffffff"; an
        // ordinal of 5 or more throws ArrayIndexOutOfBoundsException.
        String code = stereoModeCodes[mode.ordinal()];
        return new Command(formatSet(blockId, code), 100);
    }

    @Override
    public Command stereoWidthSetCommand(StereoWidth width) {
        String blockId = Integer.toHexString(6);
        String code = stereoWidthCodes[width.ordinal()];
        // Ordinal 0 sends "0000000A" and ordinal 11 sends "ffffffff"; decodeStereoWidth reads the
        // same table back.
        return new Command(formatSet(blockId, code), 100);
    }

    @Override
    public String dspModeName(int mode) {
        // Modes are one-based: 1 gives "Vocal", 5 gives "Flat", and 0 or 6 give "N/A".
        if (mode > 0 && mode <= modeLabels.length)
            return modeLabels[mode - 1];
        else
            return "N/A";
    }

    @Override
    public Command swapStereoQueryCommand() {
        String blockId = Integer.toHexString(10);
        return new Command(formatBlockQuery(blockId), 100);
    }

    @Override
    public Command dspModeSetCommand(int mode) {
        // The mode is sent as hex text while decodeModeNumber parses a decimal digit; for 0 to 9
        // both read the same, e.g. 4 gives "4", but 10 would be sent as "a".
        return new Command(formatParam("dspMode", Integer.toString(mode, 16)), 100);
    }

    @Override
    public Command eqBandQueryCommand(int band) {
        // EQ bands are on blocks 0x13-0x17
        String blockId = Integer.toHexString(0x13 + band - 1).toUpperCase();
        // Band 1 maps to "13" and band 5 to "17"; band 0 would give "12", which isEqBandResponse
        // does not accept.
        return new Command(formatBlockQuery(blockId), 100);
    }

    @Override
    public Command eqBandSetCommand(int band, GainStep gain) {
        // EQ bands are on blocks 0x13-0x17
        String blockId = Integer.toHexString(0x13 + band - 1).toUpperCase();
        // The gain's ordinal indexes the nine-entry table; an ordinal of 9 or more throws
        // ArrayIndexOutOfBoundsException.
        String code = eqBandCodes[gain.ordinal()];
        return new Command(formatSet(blockId, code), 100);
    }

    @Override
    public Command hpfSetCommand(HpfMode mode) {
        // HPF mode is on block 0x20
        String code;
        // Any ordinal past 2 returns null instead of a Command, so callers must handle null.
        switch (mode.ordinal()) {
            case 0:
                code = "00000004";
                break;
            case 1:
                code = "00000001";
                break;
            case 2:
                code = "00000000";
                break;
            default:
                return null;
        }

        return new Command(formatSet(Integer.toHexString(32), code), 100);
    }

    @Override
    public Command swapStereoSetCommand(Switch mode) {
        // Anything other than Switch.ON, including UNKNOWN, sends the second code.
        String code = mode == Switch.ON ? "0000000000800000" : "0080000000000000";
        String blockId = Integer.toHexString(10);
        return new Command(formatSet(blockId, code), 100);
    }

    @Override
    public void initializeSession() {
        // The login command is sent first, as raw bytes with a trailing NUL.
        sendCommand(new Command("su adm\0".getBytes(), 100));

        // swapStereo is cleared so the loop below can tell when a fresh value arrives; this method
        // never sets it, so it changes only if it is recorded elsewhere while the loop sleeps.
        swapStereo = Switch.UNKNOWN;
        sendCommand(modeQueryCommand());

        boolean ok = true;
        // Polls at most 10 times with 50 ms sleeps, about 500 ms in all, and stops early once
        // swapStereo leaves UNKNOWN or the thread is interrupted.
        for (int i = 0; i < 10 && ok && swapStereo == Switch.UNKNOWN; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ok = false;
            }
        }

        // An interrupt aborts the rest of the setup, including super.initializeSession().
        if (!ok)
            return;

        // When swap is ON, the command to turn it off goes out, the base setup runs after a 50 ms
        // pause, and swap is turned back on afterwards; when it is OFF or still UNKNOWN after the
        // wait, the base setup runs directly.
        if (swapStereo == Switch.ON) {
            sendCommand(toggleSwapStereo(Switch.OFF));

            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ok = false;
            }

            if (!ok)
                return;

            super.initializeSession();
            sendCommand(toggleSwapStereo(Switch.ON));
        } else
            super.initializeSession();
    }
}
