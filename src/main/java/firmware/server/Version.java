/*
 * Splits a dotted version into numeric parts and compares two versions part by part, with a
 * missing trailing part counted as 0.
 */
package firmware.server;

/**
 * A dotted version compared part by part.
 */
public class Version {
    public final String text;
    public final long[] parts;

    public Version(String text) {
        this.text = text;
        String[] split = text.trim().split("\\.");
        parts = new long[split.length];
        for (int i = 0; i < split.length; i++) {
            // Non-digits are dropped from each part, so "1.3b" gives [1, 3] and "2.x" gives [2,
            // 0].
            String digits = split[i].replaceAll("[^0-9]", "");
            parts[i] = digits.isEmpty() ? 0 : Long.parseLong(digits);
        }
    }

    public boolean isNewerThan(Version other) {
        // Any version counts as newer than none.
        if (other == null) {
            return true;
        }
        // Padding makes 1.2 and 1.2.0 equal, so neither is newer, and 1.10 beats 1.9 because the
        // parts are compared as numbers.
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            long mine = i < parts.length ? parts[i] : 0;
            long theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        return false;
    }
}
