package firmware.server;

/**
 * Dotted versions as numbers: each part is one byte, most significant first, so "1.2.3" is
 * 0x010203 and "1.2.3.4" is 0x01020304. Characters other than digits and dots are ignored.
 */
public final class VersionParser {
    private VersionParser() {
    }

    public static long parseVersion(String version) {
        long value = 0;
        if (version == null) {
            return 0;
        }
        for (String part : version.trim().split("\\.")) {
            String digits = part.replaceAll("[^0-9]", "");
            value = (value << 8) | ((digits.isEmpty() ? 0 : Long.parseLong(digits)) & 0xff);
        }
        return value;
    }

    /**
     * The device's version code; 0 when the text holds no version.
     */
    public static long parseCode(String version) {
        if (version == null || !version.matches(".*[0-9].*")) {
            return 0;
        }
        return parseVersion(version);
    }

    /**
     * Four parts, as the package manifests write them.
     */
    public static String format(long version) {
        return ((version >> 24) & 0xff) + "." + ((version >> 16) & 0xff) + "."
                + ((version >> 8) & 0xff) + "." + (version & 0xff);
    }
}
