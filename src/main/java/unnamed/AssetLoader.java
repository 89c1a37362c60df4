package unnamed;

/**
 * Made once at start-up and given the resource manager.
 */
public final class AssetLoader
{
    private ResourceManager resources;
    
    public AssetLoader() {
    }
    
    public final void init(ResourceManager resources) {
        this.resources = resources;
    }
}
