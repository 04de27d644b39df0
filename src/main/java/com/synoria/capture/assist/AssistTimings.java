package com.synoria.capture.assist;

/**
 * Timings for the assist process.
 */
public final class AssistTimings {
    /**
     * Instances are immutable. Values are stored exactly as given, and nothing checks that they
     * are non-negative or that totalMs covers the other three.
     */
    private final long assistMs;
    private final long screenshotMs;
    private final long parseMs;
    private final long totalMs;

    /**
     * Constructor for the AssistTimings class.
     * @param assistMs The time taken for the assist step.
     * @param screenshotMs The time taken for the screenshot step.
     * @param parseMs The time taken for parsing.
     * @param totalMs The total time taken for the entire process.
     */
    public AssistTimings(long assistMs, long screenshotMs, long parseMs, long totalMs) {
        this.assistMs = assistMs;
        this.screenshotMs = screenshotMs;
        this.parseMs = parseMs;
        this.totalMs = totalMs;
    }


    public final long getAssistMs() {
        return this.assistMs;
    }

    public final long getParseMs() {
        return this.parseMs;
    }

    public final long getScreenshotMs() {
        return this.screenshotMs;
    }

    public final long getTotalMs() {
        return this.totalMs;
    }
}
