package unnamed;

/**
 * SOUND_RESOURCE_IDS maps a sound id to the resource Sound plays, "/res/<resId>.wav", or -1 for
 * none. Sound 1 is the music, 4 the jingle, 5 and 6 menu effects (5 is also the car sound).
 */
public interface SoundIds
{
    public static final int[] SOUND_RESOURCE_IDS = { -1, 1, -1, -1, 4, 5, 6 };
}
