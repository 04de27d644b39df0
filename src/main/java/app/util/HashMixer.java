/*
 * Scrambles an int by multiplying, rotating left 15 bits and multiplying again, with wraparound.
 */
package app.util;

public abstract class HashMixer {
    public static int mixHash(int i) {
        return (int) (Integer.rotateLeft((int) (((long) i) * (-862048943)), 15) * 461845907);
    }
}
