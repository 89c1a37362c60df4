/*
 * Plain stand-in for the maker's game services component (online features). The game only
 * takes the single instance; none of its members is used.
 */
package unnamed;

public final class GameServices
{
    private static GameServices instance;
    
    public static GameServices getInstance() {
        if (instance == null) {
            instance = new GameServices();
        }
        return instance;
    }
}
