/*
 * Checks VideoPlayer against Robolectric's MediaPlayer shadow. Every callback appends a string to
 * events, and each test compares that list, in order, with what it expects. Before each test,
 * player 7 is created over a temporary file, loaded through the static MultithreadedLoad, and
 * given a 320x240 size. The main looper is then idled long enough for preparation, so each test
 * starts with a prepared, playing player. Frames are fed by calling onFrameAvailable directly,
 * since the shadow decodes nothing.
 */
package fi.albelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private final List<String> events = new ArrayList<>();
    private final VideoPlayerCallback callback = new VideoPlayerCallback() {
        public void OnPrepared() { events.add("OnPrepared"); }
        public void OnFirstFrameReady() { events.add("OnFirstFrameReady"); }
        public void OnEndReached() { events.add("OnEndReached"); }
        public void OnError(String error) { events.add("OnError " + error); }
        public void OnUnityTextureIdChanged(int textureID, int width, int height) {
            // Records only whether the texture id is nonzero, so the expected strings do not
            // depend on which id GL hands out.
            events.add("OnUnityTextureIdChanged " + (textureID != 0) + " " + width + "x" + height);
        }
        // Log messages are dropped so they never appear in events.
        public void Log(String message) {}
    };
    private VideoPlayer player;

    /** A loaded 320x240 player of a 3 s file, prepared and playing, with its id 7. */
    @Before
    public void loadAndPrepare() throws Exception {
        // Gives 3000 ms of media with a 100 ms preparation delay; the idle at the end of this
        // setup covers exactly that delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        File video = File.createTempFile("clip", ".mp4");
        // The file only needs to exist, since a missing file ends in FileNotFoundException, as the
        // error test shows.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new VideoPlayer(activity, "file://" + video.getPath(), 7, callback);
        VideoPlayer.MultithreadedLoad(7);
        // Written after MultithreadedLoad because Load creates player.mediaPlayer. The sizes are
        // set before preparation runs so that the texture event reports 320x240.
        ReflectionHelpers.setField(shadowOf(player.mediaPlayer), "videoWidth", 320);
        ReflectionHelpers.setField(shadowOf(player.mediaPlayer), "videoHeight", 240);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsAFileIntoAUnityTexture() {
        assertEquals(List.of("OnPrepared"), events);
        assertTrue(player.IsPlaying());

        // Two frames and two updates still give one OnFirstFrameReady and one
        // OnUnityTextureIdChanged, so those events are not sent once per frame.
        player.onFrameAvailable(player.surfaceTexture);
        VideoPlayer.MultithreadedUpdate(7);
        player.onFrameAvailable(player.surfaceTexture);
        VideoPlayer.MultithreadedUpdate(7);
        ShadowLooper.idleMainLooper();
        // Each update clears frameAvailable once it has consumed the frame.
        assertFalse(player.frameAvailable);
        assertEquals(List.of("OnPrepared", "OnFirstFrameReady", "OnUnityTextureIdChanged true 320x240"), events);

        // Idling past the 3 s length lets playback finish.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals("OnEndReached", events.get(events.size() - 1));

        // Kept in a local because the shadow's state is checked after unload; END is the state a
        // released player is in.
        MediaPlayer mediaPlayer = player.mediaPlayer;
        VideoPlayer.MultithreadedUnload(7);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertNull(VideoPlayer.getVideoPlayer(7));
    }

    @Test
    public void playbackControl() {
        player.Pause();
        assertFalse(player.IsPlaying());
        player.Play();
        assertTrue(player.IsPlaying());
        // SeekTo and GetSeekPosition work in seconds; the position is compared within 0.01 s.
        player.SeekTo(1.5f);
        ShadowLooper.idleMainLooper();
        assertEquals(1.5f, player.GetSeekPosition(), 0.01f);
        // 3000 ms of media is reported as 3.0 s.
        assertEquals(3.0f, player.GetVideoLength(), 0.001f);
        assertEquals(320, player.GetVideoWidth());
        assertEquals(240, player.GetVideoHeight());

        // With EMULATE, calls made in a state the real player forbids behave as they would on a
        // device. This checks that Play after Stop takes a legal path.
        shadowOf(player.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.Stop();
        assertFalse(player.IsPlaying());
        player.Play();
        // Play after Stop prepares again, which takes the 100 ms delay and adds a second
        // OnPrepared.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(player.IsPlaying());
        assertEquals(List.of("OnPrepared", "OnPrepared"), events);
        VideoPlayer.MultithreadedUnload(7);
    }

    @Test
    public void errorsReachOnErrorAndUnknownIdsAreIgnored() {
        // Loading an id that is already loaded reports "Player already loaded".
        VideoPlayer.MultithreadedLoad(7);
        // Known error codes arrive by name; other codes arrive as "Unknown error" followed by the
        // number.
        shadowOf(player.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        shadowOf(player.mediaPlayer).invokeErrorListener(42, 0);
        // Id 99 was never created, so load, update and unload for it add nothing to events.
        VideoPlayer.MultithreadedLoad(99);
        VideoPlayer.MultithreadedUpdate(99);
        VideoPlayer.MultithreadedUnload(99);
        // A file URL to a missing file reports the FileNotFoundException, and a string with no
        // scheme reports "No scheme in URL".
        new VideoPlayer(player.unityActivity, "file:///no/such/clip.mp4", 8, callback);
        VideoPlayer.MultithreadedLoad(8);
        new VideoPlayer(player.unityActivity, "clip.mp4", 9, callback);
        VideoPlayer.MultithreadedLoad(9);
        // Runs the queued main-looper work so every error has reached the callback before the list
        // is compared.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("OnPrepared", "OnError Player already loaded", "OnError MEDIA_ERROR_SERVER_DIED",
                "OnError Unknown error 42", "OnError java.io.FileNotFoundException: /no/such/clip.mp4",
                "OnError No scheme in URL: clip.mp4"), events);
        // Unloads each of the three loaded ids so every player is released.
        VideoPlayer.MultithreadedUnload(8);
        VideoPlayer.MultithreadedUnload(9);
        VideoPlayer.MultithreadedUnload(7);
    }
}
