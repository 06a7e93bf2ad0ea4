package com.jalralin.internal;

/**
 * Settings of InsightWorker.
 */
public class WorkConfig {
    /** Gap between two runs, in milliseconds. */
    public static final long DELAY = 15 * 60 * 1000L;
}
