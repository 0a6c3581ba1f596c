package app.core;

/// Miscellaneous math utilities
public final class MathUtil {
    // Direction vectors (9 directions)
    public static final int[][] DIRECTIONS = {
        {1, -1}, {1, 0}, {1, 1}, {0, 1},   // NE, E, SE, S
        {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, // SW, W, NW, N
        {0, 0}                               // resting
    };

    /**
     * dir must be 0..8. +y points south, matching the numbering of directionOf.
     */
    public static int[] getDirection(int dir) {
        return DIRECTIONS[dir];
    }

    /// Shortest distance between two of the eight directions (wrapping around).
    public static int angleDistance(int from, int to) {
        // Meant for dir 0..7 and checks both wrap-arounds: 7 to 0 gives min(7, 15, 1) = 1. Results
        // range from 0 to 4.
        int dist1 = Math.abs(from - to);
        int dist2 = Math.abs(from + 8 - to);
        int dist3 = Math.abs(from - 8 - to);
        return Math.min(dist1, Math.min(dist2, dist3));
    }

    /// Determine direction (0..7) from dx,dy or 8 if (0,0).
    public static int directionOf(int dx, int dy) {
        // Indices match DIRECTIONS, so DIRECTIONS[directionOf(dx, dy)] gives the signs of dx and
        // dy.
        int dir = 8;
        if (dx > 0) {
            dir = 1; // East
        } else if (dx < 0) {
            dir = 5; // West
        }
        if (dy > 0) {
            if (dir == 1) {
                dir = 2; // South-East
            } else if (dir == 5) {
                dir = 4; // South-West
            } else {
                dir = 3; // South
            }
        } else if (dy < 0) {
            if (dir == 1) {
                dir = 0; // North-East
            } else if (dir == 5) {
                dir = 6; // North-West
            } else {
                dir = 7; // North
            }
        }
        return dir;
    }

    /// Ceiling division for signed long values
    public static long ceilDiv(long num, long den) {
        long r = num % den;
        if (r == 0) {
            return num / den;
        }

        // Java division truncates toward zero, which is already the ceiling for a negative
        // quotient: -7 / 2 gives -3, while 7 / 2 gives 3 + 1 = 4.
        long q = num / den;
        if ((num ^ den) < 0) {
            return q;
        }
        return q + 1;
    }

    /// Floor division for signed long values
    public static long floorDiv(long num, long den) {
        long r = num % den;
        if (r == 0) {
            return num / den;
        }

        // Truncation is already the floor for a positive quotient; -7 / 2 truncates to -3 and
        // becomes -4.
        long q = num / den;
        if ((num ^ den) >= 0) {
            return q;
        }
        return q - 1;
    }

    /// Integer square root via bit-probe + Newton's method
    /// Handles negative inputs by returning 0.
    public static long integerSqrt(long n) {
        long result = n;
        if (n <= 0) {
            return 0;
        }

        long guess;
        if ((0xFFFFFFFFFFFF0000L & n) != 0) {
            if ((0xFFFFFFFFFF000000L & n) != 0) {
                guess = 16383;
            } else {
                guess = 1023;
            }
        } else if ((0xFF00L & n) != 0) {
            guess = 63;
        } else if (n > 4) {
            guess = 7;
        } else {
            guess = n;
        }

        // Newton step with the average rounded down, stopping once the guess no longer shrinks. For
        // n = 16 the guesses run 7, 4, 4, and 4 is returned.
        for (int iteration = 0; iteration <= 30; iteration++) {
            long sum = n / guess + guess;
            long half_sum = sum >> 1;
            guess = half_sum;

            if (result > guess) {
                result = guess;
                continue;
            }

            // Adjust if needed
            if (n / result == result - 1 && n % result == 0) {
                result = result - 1;
            }
            return result;
        }

        // Fallback if Newton's method doesn't converge
        return 0;
    }

    /// Circular distance check (Euclidean)
    /// Returns true if (x2, y2) is within radius of (x1, y1).
    public static boolean isWithinRadius(long x1, long y1, long x2, long y2, long radius) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        // Compares squared lengths to avoid a square root. The boundary counts as inside: (3, 4)
        // from the origin with radius 5 gives 25 <= 25.
        return dx * dx + dy * dy <= radius * radius;
    }
}
