package com.synoria.capture.assist;

/**
 * This class describes the routing of the capture process.
 * It holds the primary source of the capture, a fallback source, and a message.
 */
public final class CaptureRoute {
    /**
     * Instances are immutable, and all three fields are set only by the constructor. No argument
     * is null-checked, so the getters return whatever was passed, null included.
     */
    private final CaptureSource.Kind source;
    private final CaptureSource.Kind fallback;
    private final String message;

    /**
     * Constructor for CaptureRoute.
     *
     * @param source   The primary source of the capture.
     * @param fallback The fallback source of the capture.
     * @param message  A message for this route.
     */
    public CaptureRoute(CaptureSource.Kind source, CaptureSource.Kind fallback, String message) {
        this.source = source;
        this.fallback = fallback;
        this.message = message;
    }


    public final CaptureSource.Kind getFallback() {
        return this.fallback;
    }

    public final String getMessage() {
        return this.message;
    }

    public final CaptureSource.Kind getSource() {
        return this.source;
    }
}
