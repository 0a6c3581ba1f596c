package app.core;

/// Lehmer PRNG with Mersenne Prime modulus (2^31 - 1) and multiplier 48271.
public final class LehmerRandom {
    private long seed;

    public LehmerRandom(long seed) {
        this.seed = seed;
    }

    /// Advance the seed with Schrage's method and return it scaled by max / (2^31 - 1).
    public final long nextScaled(long max) {
        long r;

        // Schrage's split: 44488 = (2^31-1) / 48271 and 3399 = (2^31-1) % 48271, so neither
        // product overflows.
        r = 48271L * (this.seed % 44488L) - 3399L * (this.seed / 44488L);
        if (r > 0) {
            this.seed = r;
        } else {
            this.seed = r + 2147483647;
        }
        long scaled;

        scaled = this.seed * max;
        // For a seed in 1..2^31-2 the result lies in 0..max-1.
        return (long)(scaled / 2147483647);
    }


    public final LehmerRandom copy() {
        return new LehmerRandom(this.seed);
    }
}
