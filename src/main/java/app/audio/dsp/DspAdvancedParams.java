/*
 * Extends the shared DSP codec with a boost setting that lives at one of two registers, "2B" or
 * "04", and with a DSP version built from two memory reads. The boost register is unknown until a
 * reply arrives: queryBoostState queries both, parseBoostLevel records which one answered in
 * boostEnabled, and from then on boostStatusRequest and boostLevelRequest address only that
 * register. For the version, dspVersionRequest reads 0x2180 and then 0x5D80, and
 * dspVersionCallback stores each word by the address in the reply. resetVersionState clears both
 * words so the sequence starts again.
 */
package app.audio.dsp;

import android.util.Log;
import app.audio.dsp.AudioDeviceController.BoostLevel;
import app.audio.dsp.AudioDeviceController.Parameter;

/**
 * Parameter codec for devices with a boost setting, whose DSP version is read
 * from two register words.
 */
public class DspAdvancedParams extends DspParamCodec {
    /**
     * Version words read from addresses 0x2180 and 0x5D80; 0 means not read yet, and both
     * dspVersionRequest and dspVersionCallback test for it.
     */
    public long firstVersionWord = 0;
    public long secondVersionWord = 0;

    /** Set from the register that answered the boost query: true for "2B", false for "04". */
    public Boolean boostEnabled = null;

    /**
     * The index in this table is the BoostLevel ordinal, both for decoding and for writing, so its
     * order must follow BoostLevel.
     */
    public static final String[] boostCodes2B = new String[]{
            "00800000007FF25900000DA7",
            "05000000007FF25900000DA7",
    };

    /**
     * Same layout as boostCodes2B, indexed by BoostLevel ordinal, and used once the boost has
     * answered from register "04".
     */
    public static final String[] boostCodes04 = new String[]{
            "0808",
            "1010",
    };

    /**
     * Expects three space-separated tokens with the register id second and the code third, so "x
     * 04 1010" gives BoostLevel.values()[1] and sets boostEnabled to false. A known id with an
     * unlisted code yields UNKNOWN but still records the register. An unknown id, a wrong token
     * count or a "Not valid" reply throws.
     */
    @Override
    public BoostLevel parseBoostLevel(String response) throws ProtocolException {
        BoostLevel matching = null;
        String[] split = response.split(" ");
        if (response.contains("Not valid"))
            throw new ProtocolException("boostLevel(): invalid response=" + response);
        if (split.length == 3) {
            String code = split[2];
            String id = split[1];
            if (id.equals("2B")) {
                boostEnabled = true;
                for (int i = 0; i < boostCodes2B.length; i++) {
                    if (boostCodes2B[i].equals(code)) {
                        matching = BoostLevel.values()[i];
                        break;
                    }
                }
                if (matching == null) matching = BoostLevel.UNKNOWN;
            } else if (id.equals("04")) {
                boostEnabled = false;
                for (int i = 0; i < boostCodes04.length; i++) {
                    if (boostCodes04[i].equals(code)) {
                        matching = BoostLevel.values()[i];
                        break;
                    }
                }
                if (matching == null) matching = BoostLevel.UNKNOWN;
            }
        }
        if (matching == null)
            throw new ProtocolException("boostLevel(): invalid response=" + response);
        return matching;
    }

    /**
     * Returns null while the boost register is unknown, so no status read is built until a reply
     * handled by parseBoostLevel has set boostEnabled.
     */
    @Override
    public CommandProtocol.Command boostStatusRequest() {
        if (Boolean.TRUE.equals(boostEnabled)) {
            return new CommandProtocol.Command(buildReadCommand("2B"), 100);
        } else if (Boolean.FALSE.equals(boostEnabled)) {
            return new CommandProtocol.Command(buildReadCommand("04"), 100);
        }
        return null;
    }

    /**
     * While boostEnabled is still null both reads are queued, and each reply that parseBoostLevel
     * handles sets the register used by later calls.
     */
    @Override
    public BoostLevel queryBoostState() {
        if (boostEnabled == null) {
            // the boost register is not known yet, so query both candidates
            enqueueCommand(new Command(buildReadCommand("04"), 100));
            enqueueCommand(new Command(buildReadCommand("2B"), 100));
        }
        return super.queryBoostState();
    }

    /**
     * The base reset handles the compressor state, and then boost is marked UNKNOWN and queried
     * again. boostEnabled is kept, so once the register is known only the base query runs.
     */
    @Override
    public void resetDeviceState() {
        super.resetDeviceState();
        boostState = BoostLevel.UNKNOWN;
        queryBoostState();
    }

    @Override
    public boolean isEnabled(Parameter param) {
        // Boost is always reported as supported here, in addition to whatever the base codec
        // enables.
        if (param == Parameter.BOOST) return true;
        return super.isEnabled(param);
    }

    @Override
    public boolean isBoostResponse(String response) {
        String[] split = response.split(" ");
        if (split.length != 3)
            return false;
        try {
            // The id is parsed as hex, so only replies for 0x2B or 0x04 count as boost replies; a
            // non-hex id returns false.
            int id = Integer.parseInt(split[1], 16);
            if (id == 0x2B || id == 0x04)
                return true;
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    @Override
    public boolean isDspVersionReply(String response) {
        String[] split = response.split(" ");
        String firstWord = split[0];
        // Matches the "2180:" form that dspVersionCallback parses: a first word of four characters
        // from the class followed by a colon.
        return firstWord.matches("^[0-9,A-F][0-9,A-F][0-9,A-F][0-9,A-F]:");
    }

    @Override
    public boolean isFwVersionReply(String response) {
        // Only this exact sixteen-token sequence counts as a firmware version reply.
        return response.equals("00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
    }

    @Override
    public String getModeName(int mode) {
        // Modes 6 and 7 are named here, and the other modes fall through to the base names.
        if (mode == 6 || mode == 7)
            return "Instrument";
        return super.getModeName(mode);
    }

    @Override
    public void resetVersionState() {
        // With both words back at 0, dspVersionRequest starts again at address 0x2180.
        super.resetVersionState();
        firstVersionWord = 0;
        secondVersionWord = 0;
    }

    @Override
    public CommandProtocol.Command fwVersionRequest() {
        // Sets a fixed version and calls notifyVersionChanged without building any command, hence
        // the null return.
        dspVersion = "1.0.4.0";
        notifyVersionChanged();
        return null;
    }

    @Override
    public CommandProtocol.Command dspVersionRequest() {
        // Reads 16 bytes at 0x2180 until the first word is non-zero, then 16 bytes at 0x5D80, and
        // returns null once both are set.
        if (firstVersionWord == 0) {
            return new Command(buildMemoryReadCommand(0x2180, 16), 200);
        } else if (secondVersionWord == 0) {
            return new Command(buildMemoryReadCommand(0x5D80, 16), 200);
        }
        return null;
    }

    @Override
    public String decodeFwVersionResponse(String response) throws ProtocolException {
        if (!response.equals("00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F") || "1.0.8.0".equals(dspVersion))
            throw new ProtocolException(response);
        dspVersion = "1.0.8.0";
        return dspVersion;
    }

    public final long matchKnownVersion(long value) {
        // Returns the word itself when it is one of these two values and 0 otherwise, which lets
        // dspVersionCallback pick between words with Math.max.
        long[] knownVersionWords = {0x01000001L, 0x01000163L};
        for (long knownVersion : knownVersionWords) {
            if (value == knownVersion)
                return value;
        }
        return 0;
    }

    /** Combines the four bytes following the address and two header bytes into one word. */
    public final long parseVersionWord(String response) {
        long ret = 0;
        String[] split = response.split(" ");
        // Token 0 is the address, such as "2180:", tokens 1 and 2 are skipped, and tokens 3 to 6
        // are shifted in most significant first: "2180: 00 00 01 00 00 01" gives 0x01000001. Fewer
        // than seven tokens leave 0, and a non-hex token throws NumberFormatException.
        if (split.length >= 7) {
            for (int i = 0; i < 4; i++) {
                ret = (ret << 8) | ((Long.parseLong(split[3 + i].trim(), 16) & 0xFF));
            }
        }
        return ret;
    }

    @Override
    public String dspVersionCallback(String response) throws ProtocolException {
        long longValue;
        String[] versionSplit = response.split("\n");
        // The address and the bytes come from the last line: "2180: 00 ..." splits on the colon
        // into "2180" and the rest, and "2180" is parsed as hex 0x2180. Any other split count
        // leaves the address at 0, so neither word is updated.
        String dataLine = versionSplit[versionSplit.length - 1].trim();
        String[] split = dataLine.split(":");
        if (split.length != 2) {
            longValue = 0;
        } else {
            longValue = Long.valueOf(split[0], 16);
        }
        if (longValue == 0x2180) {
            firstVersionWord = parseVersionWord(dataLine);
        } else if (longValue == 0x5D80) {
            secondVersionWord = parseVersionWord(dataLine);
        }
        // Until both words are non-zero, more data is requested and the throw tells the caller
        // this reply did not complete the version; dspVersionRequest still picks the address whose
        // word is 0.
        if (firstVersionWord == 0 || secondVersionWord == 0) {
            requestMoreData();
            throw new ProtocolException("dspVersionCallback: waiting for additional info");
        }

        // unknown words count as 0, so a known word wins over an unknown one
        long result = Math.max(matchKnownVersion(firstVersionWord), matchKnownVersion(secondVersionWord));

        if (result == 0L) {
            String resultStr;
            resultStr = "1.0.0.1";
            Log.w("AdvancedParamsMVi", "dspVersionCallback: Unknown version='" + response + "'. Returning default value.");
            return resultStr;
        }

        if (result != 0x01000001L) {
            return "1.0.1.99";
        }
        return "1.0.0.1";
    }

    @Override
    public Command boostLevelRequest(BoostLevel level) {
        // Writes the code at the level's ordinal in the table of the register that answered, and
        // returns null while that register is unknown.
        if (Boolean.TRUE.equals(boostEnabled)) {
            return new Command(buildWriteCommand("2B", boostCodes2B[level.ordinal()]), 100);
        } else if (Boolean.FALSE.equals(boostEnabled)) {
            return new Command(buildWriteCommand("04", boostCodes04[level.ordinal()]), 100);
        }
        return null;
    }
}
