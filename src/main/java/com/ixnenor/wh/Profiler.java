/*
 * Measures wall-clock milliseconds between start and end and logs them as "context elapsed: N ms".
 */
package com.ixnenor.wh;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Profiler {
    private String context;
    private Logger logger;
    private Level level;
    private long start;
    private long end;

    public static Profiler start(String context, Logger logger, Level level) {
        Profiler res = new Profiler();

        res.context = context;
        res.start = System.currentTimeMillis();
        res.logger = logger;
        res.level = level;

        return res;
    }

    public static Profiler start(String context) {
        return start(context, null, null);
    }

    public Profiler end() {
        this.end = System.currentTimeMillis();

        return this;
    }

    /**
     * Needs end() to have been called first. Otherwise end is 0 and the result is negative.
     */
    public long elapsed() {
        return end - start;
    }

    public void log(Logger logger, Level level) {
        logger.log(level, String.format("%s elapsed: %d ms", context, elapsed()));
    }

    /**
     * Uses the logger and level given to start. After start(context) both are null, so call
     * log(Logger, Level) instead.
     */
    public void log() {
        log(logger, level);
    }
}
