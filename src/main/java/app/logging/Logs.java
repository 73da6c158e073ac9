/*
 * Global logger holder; messages are discarded until another Logger is assigned.
 */
package app.logging;

public class Logs {
    public static Logger logger = new NoOpLogger();
}
