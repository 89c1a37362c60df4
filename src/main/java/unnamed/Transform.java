package unnamed;

/**
 * A 4x4 matrix in 16.16 fixed point, stored row by row, acting on column vectors. The post
 * operations multiply on the right, so the newest one applies to a vector first. Angles are
 * degrees in 16.16.
 */
public class Transform {
    final int[] matrix = new int[16];

    public Transform() {
        setIdentity();
    }

    final void setIdentity() {
        int[] m = matrix;
        for (int i = 15; i >= 0; i--) {
            m[i] = 0;
        }
        m[0] = 65536;
        m[5] = 65536;
        m[10] = 65536;
        m[15] = 65536;
    }

    public void set(int[] values) {
        System.arraycopy(values, 0, matrix, 0, 16);
    }

    public void set(float[] values) {
        for (int i = 0; i < 16; i++) {
            matrix[i] = (int) (values[i] * 65536.0F);
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.matrix, 0, matrix, 0, 16);
    }

    /**
     * Sets a scale of x along the x axis and y along the y axis; (-1, -1) is a half turn about z.
     */
    public void set(float x, float y) {
        setIdentity();
        matrix[0] = (int) (x * 65536.0F);
        matrix[5] = (int) (y * 65536.0F);
    }

    /**
     * Sets a turn of yaw degrees about the y axis, then pitch degrees about the x axis.
     */
    public void setAngle(float yaw, float pitch) {
        setIdentity();
        postRotate((int) (yaw * 65536.0F), 0, 65536, 0);
        postRotate((int) (pitch * 65536.0F), 65536, 0, 0);
    }

    public void get(int[] values) {
        System.arraycopy(matrix, 0, values, 0, 16);
    }

    public void postMultiply(Transform transform) {
        int[] b = transform.matrix;
        int[] m = matrix;
        for (int row = 0; row < 16; row += 4) {
            long a0 = m[row];
            long a1 = m[row + 1];
            long a2 = m[row + 2];
            long a3 = m[row + 3];
            for (int col = 0; col < 4; col++) {
                m[row + col] = (int) ((a0 * b[col] + a1 * b[4 + col] + a2 * b[8 + col] + a3 * b[12 + col]) >> 16);
            }
        }
    }

    /**
     * Rotates by angle about the axis (x, y, z), which need not be unit length. A zero angle
     * leaves the matrix as it is.
     */
    public void postRotate(int angle, int x, int y, int z) {
        if (angle == 0) {
            return;
        }
        double radians = Math.toRadians(angle / 65536.0);
        double ax = x;
        double ay = y;
        double az = z;
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= length;
        ay /= length;
        az /= length;
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        double t = 1.0 - c;
        long r00 = toFixed(t * ax * ax + c);
        long r01 = toFixed(t * ax * ay - s * az);
        long r02 = toFixed(t * ax * az + s * ay);
        long r10 = toFixed(t * ax * ay + s * az);
        long r11 = toFixed(t * ay * ay + c);
        long r12 = toFixed(t * ay * az - s * ax);
        long r20 = toFixed(t * ax * az - s * ay);
        long r21 = toFixed(t * ay * az + s * ax);
        long r22 = toFixed(t * az * az + c);
        // The rotation leaves the fourth column alone, so only the first three change.
        int[] m = matrix;
        for (int row = 0; row < 16; row += 4) {
            long a0 = m[row];
            long a1 = m[row + 1];
            long a2 = m[row + 2];
            m[row] = (int) ((a0 * r00 + a1 * r10 + a2 * r20) >> 16);
            m[row + 1] = (int) ((a0 * r01 + a1 * r11 + a2 * r21) >> 16);
            m[row + 2] = (int) ((a0 * r02 + a1 * r12 + a2 * r22) >> 16);
        }
    }

    private static int toFixed(double value) {
        return (int) (value * 65536.0 + (value < 0.0 ? -0.5 : 0.5));
    }

    public void postTranslate(int x, int y, int z) {
        int[] m = matrix;
        for (int row = 0; row < 16; row += 4) {
            m[row + 3] += (int) (((long) m[row] * x + (long) m[row + 1] * y + (long) m[row + 2] * z) >> 16);
        }
    }

    public void postScale(int x, int y, int z) {
        int[] m = matrix;
        for (int row = 0; row < 16; row += 4) {
            m[row] = FixedMath.mul(m[row], x);
            m[row + 1] = FixedMath.mul(m[row + 1], y);
            m[row + 2] = FixedMath.mul(m[row + 2], z);
        }
    }

    /**
     * Inverts the matrix by Gauss-Jordan elimination with partial pivoting.
     */
    public void invert() {
        double[] a = new double[16];
        double[] inverse = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = matrix[i] / 65536.0;
        }
        inverse[0] = 1.0;
        inverse[5] = 1.0;
        inverse[10] = 1.0;
        inverse[15] = 1.0;
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (pivot != col) {
                for (int k = 0; k < 4; k++) {
                    double swap = a[col * 4 + k];
                    a[col * 4 + k] = a[pivot * 4 + k];
                    a[pivot * 4 + k] = swap;
                    swap = inverse[col * 4 + k];
                    inverse[col * 4 + k] = inverse[pivot * 4 + k];
                    inverse[pivot * 4 + k] = swap;
                }
            }
            double divisor = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= divisor;
                inverse[col * 4 + k] /= divisor;
            }
            for (int row = 0; row < 4; row++) {
                double factor = a[row * 4 + col];
                if (row != col && factor != 0.0) {
                    for (int k = 0; k < 4; k++) {
                        a[row * 4 + k] -= factor * a[col * 4 + k];
                        inverse[row * 4 + k] -= factor * inverse[col * 4 + k];
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            matrix[i] = toFixed(inverse[i]);
        }
    }

    /**
     * Multiplies the column vector (x, y, z, w) by the matrix, in place.
     */
    public void transform(float[] vector) {
        int[] m = matrix;
        float x = vector[0];
        float y = vector[1];
        float z = vector[2];
        float w = vector[3];
        for (int row = 0; row < 4; row++) {
            int i = row << 2;
            vector[row] = (m[i] * x + m[i + 1] * y + m[i + 2] * z + m[i + 3] * w) * 1.5258789e-05F;
        }
    }
}
