package app.util;

/**
 * The status part of a logged ClientConfig.
 */
public final class Status2 {
}
