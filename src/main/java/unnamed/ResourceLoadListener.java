package unnamed;

/**
 * Told by ResourceManager about a pool's progress, and asked to build the resource types it does
 * not know itself.
 */
public interface ResourceLoadListener {

    Object loadUnknownResource(short poolId, String name, String type, String path, String params);

    /** progress is 0..100, or -1 with an error message when the pool failed. */
    void onResourcesLoadingProgress(short poolId, short progress, String error);
}
