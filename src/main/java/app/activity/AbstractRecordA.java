/*
 * Empty abstract marker type; EncoderRegistry maps it to ThrowingEncoderF.
 */
package app.activity;

public abstract class AbstractRecordA {
}
