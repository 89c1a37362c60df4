package unnamed;

/**
 * 16.16 fixed point: 65536 is 1.0.
 */
public final class FixedMath
{
    /** 2 pi in 16.16: the range of wrapAngle, whose angles are radians. */
    private static final int FULL_TURN = 411775;

    private FixedMath() {
    }

    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static int fromFloat(float value) {
        return (int) (value * 65536.0F);
    }

    /**
     * The value with one decimal, truncated. Example: 688128 (10.5) gives "10.5".
     */
    public static String toText(int value) {
        int tenths = (int) ((long) value * 10 >> 16);
        return (tenths / 10) + "." + (tenths % 10);
    }

    /**
     * a / b in 16.16, as the aspect ratio of a width and a height given in 16.16.
     */
    public static int computeScale(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /**
     * Progress from 0 to 65536 over duration ms counted from start, slow at both ends
     * (smoothstep); t past the end gives 65536.
     */
    public static int ease(int start, int duration, int t) {
        int p = (int) (((long) (t - start) << 16) / duration);
        if (p <= 0) {
            return 0;
        }
        if (p >= 65536) {
            return 65536;
        }
        return mul(mul(p, p), 196608 - 2 * p);
    }

    /**
     * Brings an angle in 16.16 radians into 0 .. 2 pi.
     */
    public static int wrapAngle(int angle) {
        angle %= FULL_TURN;
        if (angle < 0) {
            angle += FULL_TURN;
        }
        return angle;
    }

    /**
     * Turns the point (x, z) about the origin by angle (16.16 radians); out gets the new x and z.
     */
    public static void rotate(int x, int z, int[] out, int angle) {
        double radians = angle / 65536.0;
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        out[0] = (int) (x * cos - z * sin);
        out[1] = (int) (x * sin + z * cos);
    }

    public static int sign(int value) {
        if (value < 0) {
            return -1;
        }
        return value > 0 ? 1 : 0;
    }
}
