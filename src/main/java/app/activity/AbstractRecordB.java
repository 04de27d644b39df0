/*
 * Empty abstract marker type; EncoderRegistry maps it to ThrowingEncoderL.
 */
package app.activity;

public abstract class AbstractRecordB {
}
