package unnamed;

/**
 * TIRE_GRIP is the tyre grip factor (16.16) for each level 0 to 4 of upgrade 3.
 */
public interface CarTables
{
    public static final int[] TIRE_GRIP = { 65536, 70779, 76022, 81265, 86508 };
}
