package b.t;

/**
 * The program's own static helpers that its classes call as v.a(...), v.b(...) and so on. Calls
 * that are plain library functions point at the library instead; only the program's own logic
 * stands here.
 */
public final class v {
    private v() {}
}
