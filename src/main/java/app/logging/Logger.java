/*
 * Four-level logging contract taking a tag and a message.
 */
package app.logging;

public interface Logger {
    void warn(String tag, String message);

    void info(String tag, String message);

    void error(String tag, String message);

    void debug(String tag, String message);
}
