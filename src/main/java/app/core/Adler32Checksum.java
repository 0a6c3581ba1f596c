/*
 * Computes an Adler-32 checksum incrementally: update folds bytes into two sums modulo 65521
 * packed into state, which starts at 1, and getValue returns the result unsigned.
 */
package app.core;

public final class Adler32Checksum {
    private int state = 1;

    public final void update(byte[] data, int offset, int length) {
        int s1 = state & 0xFFFF;
        int s2 = state >>> 16;
        while (length > 0) {
            // Chunks of 3800 bytes keep the sums below int overflow before the modulo
            int iter = 3800;
            if (iter > length) {
                iter = length;
            }
            length -= iter;
            while (--iter >= 0) {
                s1 += data[offset++] & 255;
                s2 += s1;
            }
            s1 %= 0xFFF1;
            s2 %= 0xFFF1;
        }
        // Both sums are below 65521 after the modulo, so each fits in its 16-bit half.
        state = s2 << 16 | s1;
    }

    public final long getValue() {
        return (long)state & 4294967295L;
    }
}
