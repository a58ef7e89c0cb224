package com.amazon.device.ads;

import android.util.Log;

/**
 * A static front for all SDK logging. Every tag gets the "AmazonMobileAds " prefix, and each level
 * has a plain, a formatted and a forced form.
 */
class AmazonLogger {
    /**
     * Off by default. The "debug.logging" property can turn it on without changing this field.
     */
    private static boolean loggingEnabled = false;

    private static Logger logger = new AndroidLogger();

    /**
     * Check whether logging is enabled for the SDK.
     * @return The current logging state.
     */
    public static boolean isLoggingEnabled() {
        // A null logger always reports logging as off.
        if (logger == null) {
            return false;
        } else {
            // The debug property is read again on every call, so a change takes effect at the next
            // log line.
            return DebugProperties.getDebugBoolean("debug.logging", loggingEnabled);
        }
    }

    /**
     * Generally logs verbose output. Will only log if {@link #isLoggingEnabled()} is true.
     * @param tag Class or function name.
     * @param message Message string.
     */
    public static void verbose(final String tag, final String message) {
        // Same as verboseForced(false, ...), so output depends on isLoggingEnabled alone.
        verboseForced(false, tag, message);
    }

    /**
     * Generally logs verbose output. Will only log if {@link #isLoggingEnabled()} is true.
     * @param tag Class or function name.
     * @param format Format string.
     * @param params Format parameters for string.
     */
    public static void verboseFormat(final String tag, final String format, final Object... params) {
        verboseFormatForced(false, tag, format, params);
    }

    /**
     * Logs verbose output. Overrides {@link #isLoggingEnabled()} if forceLogging is true.
     * @param forceLogging Override normal logging settings.
     * @param tag Class or function name.
     * @param message Message string.
     */
    public static void verboseForced(final boolean forceLogging, final String tag, final String message) {
        // The force flag skips only the enabled check. The logger itself still drops verbose
        // output, so even forced verbose lines are never written.
        if (isLoggingEnabled() || forceLogging) {
            // A tag "Foo" is written as "AmazonMobileAds Foo".
            logger.verbose("AmazonMobileAds " + tag, message);
        }
    }

    /**
     * Logs verbose output. Overrides {@link #isLoggingEnabled()} if forceLogging is true.
     * @param forceLogging Override normal logging settings.
     * @param tag Class or function name.
     * @param format Format string.
     * @param params Format parameters for string.
     */
    public static void verboseFormatForced(final boolean forceLogging, final String tag, final String format, final Object... params) {
        // The check happens before formatting, so disabled logging never runs String.format.
        if (isLoggingEnabled() || forceLogging) {
            logger.verboseFormat("AmazonMobileAds " + tag, format, params);
        }
    }

    /**
     * Generally logs error output. Will only log if {@link #isLoggingEnabled()} is true.
     * @param tag Class or function name.
     * @param message Message string.
     */
    public static void error(final String tag, final String message) {
        errorForced(false, tag, message);
    }

    /**
     * Generally logs error output. Will only log if {@link #isLoggingEnabled()} is true.
     * @param tag Class or function name.
     * @param format Format string.
     * @param params Format parameters for string.
     */
    public static void errorFormat(final String tag, final String format, final Object... params) {
        errorFormatForced(false, tag, format, params);
    }

    /**
     * Logs error output. Overrides {@link #isLoggingEnabled()} if forceLogging is true.
     * @param forceLogging Override normal logging settings.
     * @param tag Class or function name.
     * @param message Message string.
     */
    public static void errorForced(final boolean forceLogging, final String tag, final String message) {
        // Error output is written by the logger whenever this check passes.
        if (isLoggingEnabled() || forceLogging) {
            logger.error("AmazonMobileAds " + tag, message);
        }
    }

    /**
     * Logs error output. Overrides {@link #isLoggingEnabled()} if forceLogging is true.
     * @param forceLogging Override normal logging settings.
     * @param tag Class or function name.
     * @param format Format string.
     * @param params Format parameters for string.
     */
    public static void errorFormatForced(final boolean forceLogging, final String tag, final String format, final Object... params) {
        // Formatting errors in format or params surface here only when logging is on or forced.
        if (isLoggingEnabled() || forceLogging) {
            logger.errorFormat("AmazonMobileAds " + tag, format, params);
        }
    }

    /**
     * Generally logs informational output. Will only log if {@link #isLoggingEnabled()} is true.
     * @param tag Class or function name.
     * @param message Message string.
     */
    public static void info(final String tag, final String message) {
        infoForced(false, tag, message);
    }

    /**
     * Generally logs informational output. Will only log if {@link #isLoggingEnabled()} is true.
     * @param tag Class or function name.
     * @param format Format string.
     * @param params Format parameters for string.
     */
    public static void infoFormat(final String tag, final String format, final Object... params) {
        infoFormatForced(false, tag, format, params);
    }

    /**
     * Logs informational output. Overrides {@link #isLoggingEnabled()} if forceLogging is true.
     * @param forceLogging Override normal logging settings.
     * @param tag Class or function name.
     * @param message Message string.
     */
    public static void infoForced(final boolean forceLogging, final String tag, final String message) {
        if (isLoggingEnabled() || forceLogging) {
            logger.info("AmazonMobileAds " + tag, message);
        }
    }

    /**
     * Logs informational output. Overrides {@link #isLoggingEnabled()} if forceLogging is true.
     * @param forceLogging Override normal logging settings.
     * @param tag Class or function name.
     * @param format Format string.
     * @param params Format parameters for string.
     */
    public static void infoFormatForced(final boolean forceLogging, final String tag, final String format, final Object... params) {
        // Same order as the other forms: check first, then format and write.
        if (isLoggingEnabled() || forceLogging) {
            logger.infoFormat("AmazonMobileAds " + tag, format, params);
        }
    }

    /**
     * Generally logs debug output. Will only log if {@link #isLoggingEnabled()} is true.
     * @param tag Class or function name.
     * @param message Message string.
     */
    public static void debug(final String tag, final String message) {
        debugForced(false, tag, message);
    }

    /**
     * Logs debug output. Overrides {@link #isLoggingEnabled()} if forceLogging is true.
     * @param forceLogging Override normal logging settings.
     * @param tag Class or function name.
     * @param message Message string.
     */
    public static void debugForced(final boolean forceLogging, final String tag, final String message) {
        // Forced debug output is still dropped by the logger, which writes nothing for debug.
        if (isLoggingEnabled() || forceLogging) {
            logger.debug("AmazonMobileAds " + tag, message);
        }
    }

    /**
     * Generally logs warning output. Will only log if {@link #isLoggingEnabled()} is true.
     * @param tag Class or function name.
     * @param message Message string.
     */
    public static void warn(final String tag, final String message) {
        warnForced(false, tag, message);
    }

    /**
     * Generally logs warning output. Will only log if {@link #isLoggingEnabled()} is true.
     * @param tag Class or function name.
     * @param format Format string.
     * @param params Format parameters for string.
     */
    public static void warnFormat(final String tag, final String format, final Object... params) {
        warnFormatForced(false, tag, format, params);
    }

    /**
     * Logs warning output. Overrides {@link #isLoggingEnabled()} if forceLogging is true.
     * @param forceLogging Override normal logging settings.
     * @param tag Class or function name.
     * @param message Message string.
     */
    public static void warnForced(final boolean forceLogging, final String tag, final String message) {
        if (isLoggingEnabled() || forceLogging) {
            // Warnings reach the Android log whenever this check passes.
            logger.warn("AmazonMobileAds " + tag, message);
        }
    }

    /**
     * Logs warning output. Overrides {@link #isLoggingEnabled()} if forceLogging is true.
     * @param forceLogging Override normal logging settings.
     * @param tag Class or function name.
     * @param format Format string.
     * @param params Format parameters for string.
     */
    public static void warnFormatForced(final boolean forceLogging, final String tag, final String format, final Object... params) {
        if (isLoggingEnabled() || forceLogging) {
            logger.warnFormat("AmazonMobileAds " + tag, format, params);
        }
    }

    /**
     * Writes info, warn and error to the Android log; verbose and debug are dropped. The format
     * methods turn format and params into one message first.
     */
    private static class AndroidLogger implements Logger {

        // Verbose output is not written.
        @Override
        public void verbose(final String tag, final String message) {
        }

        // Debug output is not written.
        @Override
        public void debug(final String tag, final String message) {
        }

        @Override
        public void info(final String tag, final String message) {
            // The tag already carries the SDK prefix when it gets here.
            Log.i(tag, message);
        }

        @Override
        public void warn(final String tag, final String message) {
            Log.w(tag, message);
        }

        @Override
        public void error(final String tag, final String message) {
            Log.e(tag, message);
        }

        @Override
        public void verboseFormat(final String tag, final String format, final Object... params) {
            // String.format still runs even though verbose drops the result. A bad format throws
            // IllegalFormatException.
            verbose(tag, String.format(format, params));
        }

        @Override
        public void infoFormat(final String tag, final String format, final Object... params) {
            // The message is built here, so the caller's format string must match its params.
            info(tag, String.format(format, params));
        }

        @Override
        public void errorFormat(final String tag, final String format, final Object... params) {
            error(tag, String.format(format, params));
        }

        @Override
        public void warnFormat(final String tag, final String format, final Object... params) {
            warn(tag, String.format(format, params));
        }
    }

}
