/*
 * Forwards debug and error messages to one SLF4J logger named after this class, so every caller
 * logs under LogUtil.
 */
package com.velsaro.util.logs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志，{}为占位符
 */
public class LogUtil {

    private static final Logger logger = LoggerFactory.getLogger(LogUtil.class);

    public static void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public static void error(String format, Object... args) {
        logger.error(format, args);
    }
}
