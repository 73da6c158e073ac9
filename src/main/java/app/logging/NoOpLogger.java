/*
 * Logger whose methods do nothing; as the default in Logs, logging calls have no effect until
 * another logger is set.
 */
package app.logging;

public class NoOpLogger implements Logger {
    @Override
    public void warn(String tag, String message) {
    }

    @Override
    public void info(String tag, String message) {
    }

    @Override
    public void error(String tag, String message) {
    }

    @Override
    public void debug(String tag, String message) {
    }
}
