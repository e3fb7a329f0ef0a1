/*
 * Wraps an SLF4J logger as a location-aware logger and forwards each level's calls only when that
 * level is enabled. Error calls also add an entry under an error key in the optional stats set
 * before logging. Every path ends in logInternal, which passes this class's name so the backend
 * can report the caller's location, and takes the first Throwable argument as the logged
 * exception.
 */
package com.taltevik.jcq.common.logger;

import com.taltevik.jcq.common.statsitics.StatsItemSet;

import org.slf4j.Marker;
import org.slf4j.spi.LocationAwareLogger;

public class Logger {
    public static final String ERROR_LATENCY_KEY = "error";

    /**
     * Fully qualified name handed to the backend so it can skip this wrapper's frames when finding
     * the calling location.
     */
    private static final String FQCN = Logger.class.getName();

    /**
     * May be null; errors are then logged without being counted.
     */
    private StatsItemSet statsItemSet;
    private LocationAwareLogger logger;

    public Logger(StatsItemSet statsItemSet, org.slf4j.Logger logger) {
        this.statsItemSet = statsItemSet;
        // The cast throws ClassCastException if the given logger does not implement
        // LocationAwareLogger.
        this.logger = (LocationAwareLogger) logger;
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public void trace(Marker marker, String msg, Object... argArray) {
        traceInternal(marker, msg, argArray);
    }

    /**
     * Overloads without a Marker pass null as the marker.
     */
    public void trace(String msg, Object... argArray) {
        traceInternal(null, msg, argArray);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(Marker marker, String msg, Object... argArray) {
        debugInternal(marker, msg, argArray);
    }

    public void debug(String msg, Object... argArray) {
        debugInternal(null, msg, argArray);
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public void info(Marker marker, String msg, Object... argArray) {
        infoInternal(marker, msg, argArray);
    }

    public void info(String msg, Object... argArray) {
        infoInternal(null, msg, argArray);
    }

    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    public void warn(Marker marker, String msg, Object... argArray) {
        warnInternal(marker, msg, argArray);
    }

    public void warn(String msg, Object... argArray) {
        warnInternal(null, msg, argArray);
    }


    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    public void error(Marker marker, String msg, Object... argArray) {
        errorInternal(marker, msg, argArray);
    }

    public void error(String msg, Object... argArray) {
        errorInternal(null, msg, argArray);
    }

    /**
     * The level check comes first so nothing is forwarded when the level is off; debug, info and
     * warn follow the same pattern.
     */
    protected void traceInternal(Marker marker, String msg, Object... argArray) {
        if (!isTraceEnabled()) {
            return;
        }
        logInternal(marker, LocationAwareLogger.TRACE_INT, msg, argArray);
    }


    protected void debugInternal(Marker marker, String msg, Object... argArray) {
        if (!isDebugEnabled()) {
            return;
        }
        logInternal(marker, LocationAwareLogger.DEBUG_INT, msg, argArray);
    }

    protected void infoInternal(Marker marker, String msg, Object... argArray) {
        if (!isInfoEnabled()) {
            return;
        }
        logInternal(marker, LocationAwareLogger.INFO_INT, msg, argArray);
    }


    protected void warnInternal(Marker marker, String msg, Object... argArray) {
        if (!isWarnEnabled()) {
            return;
        }
        logInternal(marker, LocationAwareLogger.WARN_INT, msg, argArray);
    }

    protected void errorInternal(Marker marker, String msg, Object... argArray) {
        if (!isErrorEnabled()) {
            return;
        }
        // Counting happens only when error logging is enabled, because the early return comes
        // first; each call passes 1 and 1 to addValue under the key "error".
        if (null != statsItemSet) {
            statsItemSet.addValue(ERROR_LATENCY_KEY, 1, 1);
        }
        logInternal(marker, LocationAwareLogger.ERROR_INT, msg, argArray);
    }

    protected void logInternal(Marker marker, int level, String msg, Object... argArray) {

        Throwable throwable = null;

        // Only the first Throwable among the arguments is taken, e.g. ("x {}", id, ex) logs ex;
        // the whole array, Throwable included, still goes through as format arguments.
        for (Object arg : argArray) {
            if (arg instanceof Throwable) {
                throwable = (Throwable) arg;
                break;
            }
        }

        logger.log(marker, FQCN, level, msg, argArray, throwable);
    }
}
