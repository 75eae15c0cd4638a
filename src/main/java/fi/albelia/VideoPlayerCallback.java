package fi.albelia;

/**
 * Receives player events on the thread that built the VideoPlayer. Log may be called from any
 * thread.
 */
public interface VideoPlayerCallback {
    void OnPrepared();
    //a delayed call to OnPrepared, called only after video has displayed first frame
    void OnFirstFrameReady();
    void OnEndReached();
    void OnError(String error);
    void OnUnityTextureIdChanged(int textureID, int textureWidth, int textureHeight);

    void Log(String message);
}
