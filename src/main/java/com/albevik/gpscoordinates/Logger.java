/*
 * Each method takes a tag and message, and two also take a throwable; callers still build their
 * message strings before each call.
 */
package com.albevik.gpscoordinates;

/**
 * Logging hooks that do nothing.
 */
public class Logger {

    public static void log(String tag, String message) {
    }

    public static void logException(String tag, String message, Throwable e) {
    }

    public static void logWarning(String tag, String message, Throwable e) {
    }
}
