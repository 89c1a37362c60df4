package unnamed;

/**
 * Scratch int arrays handed out as a stack: every obtain is paired with a release, which gives
 * back the array of the last obtain still held. An array is reused by the next obtain at the
 * same depth when it is long enough. Up to four arrays may be held at once.
 */
public final class IntArrayPool
{
    private static IntArrayPool instance;
    private final int[][] arrays = new int[4][];
    private int depth;

    public static IntArrayPool getInstance() {
        if (instance == null) {
            instance = new IntArrayPool();
        }
        return instance;
    }

    public int[] obtain(int n) {
        int[] array = arrays[depth];
        if (array == null || array.length < n) {
            array = new int[n];
            arrays[depth] = array;
        }
        depth++;
        return array;
    }

    public void release() {
        depth--;
    }
}
