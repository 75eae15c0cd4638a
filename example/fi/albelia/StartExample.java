/*
 * Drives CustomUnityPlayerActivity and VideoPlayer under Robolectric, taking its input from -D
 * system properties and printing what each feature produced to standard output. The single run
 * method goes through four parts in a fixed order: links, screen recording, saving to the gallery,
 * and video into a texture. A part runs only when given finds all of its properties, so a missing
 * property skips just that part. Messages the activity sends to Unity land in ShadowLog under
 * UnityPlayer.TAG. printUnityMessages shows the ones not yet printed, using the printed field as a
 * cursor into that log. The gallery part and the video part read the same -Dvideo file.
 */
package fi.albelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import fi.raltevan.albelia.CustomUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import stubs.ScreenCaptureConsent;

/**
 * The start: plays Unity's part under Robolectric (the Android host here) and runs every job on
 * the input given as system properties. Not a test: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Counts the UnityPlayer.TAG log entries already printed. It only moves forward, so each
     * message is printed once. The screen-recording part moves it past the message sent by its own
     * activity launch.
     */
    private int printed;

    /** Whether every named property is given; prints what is missing otherwise. */
    private static boolean given(String... names) {
        // Checks the names in order and stops at the first absent one, so only that one is
        // reported, together with the full list the part needs. An empty name list returns true.
        for (String name : names) {
            if (System.getProperty(name) == null) {
                // With -Dlink set and -Dlink2 absent this prints "missing -Dlink2 (this part takes
                // -Dlink, -Dlink2)".
                System.out.println("  not run: missing -D" + name + " (this part takes -D" + String.join(", -D", names) + ")");
                return false;
            }
        }
        return true;
    }

    /**
     * Prints the entries from index printed to the end of the log and advances printed past them.
     * ShadowLog keeps the whole list, so a second call in a row prints nothing.
     */
    private void printUnityMessages() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; printed < logs.size(); printed++) {
            System.out.println("  Unity received " + logs.get(printed).msg);
        }
    }

    /**
     * Runs as a JUnit test so that RobolectricTestRunner sets up the Android environment. All four
     * parts share that one environment, so ShadowLog entries carry over from one part to the next.
     */
    @Test
    public void run() throws Exception {
        System.out.println("== Links");
        if (given("link", "link2")) {
            // setup() takes the activity through create, start and resume with the first link as
            // its launch intent. newIntent then delivers the second link to the same activity.
            ActivityController<CustomUnityPlayerActivity> controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")))).setup();
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link2"))));
            printUnityMessages();
            // As LinksTest checks, this keeps the launch link rather than the one delivered later,
            // so it prints the -Dlink value.
            System.out.println("  GetURISchemeData: " + CustomUnityPlayerActivity.GetURISchemeData());
        }

        System.out.println("== Screen recording");
        if (given("resolution", "frameRate", "bitRate", "output")) {
            // The launch with an empty intent sends Main.OnNewIntent() to Unity, which the next
            // step skips.
            Activity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class, new Intent()).setup().get();
            printed = ShadowLog.getLogsForTag(UnityPlayer.TAG).size();
            // With unmounted storage, recording only sends an error state to Unity, so storage is
            // marked mounted first.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            CustomUnityPlayerActivity.InitializeRecorder(activity);
            // Expects width x height: "1280x720" gives 1280 and 720. A value without an x leaves
            // size with one element, and size[1] is then out of bounds.
            String[] size = System.getProperty("resolution").split("x");
            CustomUnityPlayerActivity.SetVideoResolution(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            // Integer.getInteger parses the property as a decimal number and yields null when it
            // is not one. Values ScreenRecordingTest shows being refused, such as 0 or 121 fps or
            // 999 bit/s, leave the previous setting in place.
            CustomUnityPlayerActivity.SetVideoFrameRate(Integer.getInteger("frameRate"));
            CustomUnityPlayerActivity.SetVideoBitRate(Integer.getInteger("bitRate"));
            // Boolean.getBoolean is true only when -Daudio equals "true", ignoring case. Audio is
            // optional, so it is not in the given list; true makes the recorder use the
            // microphone.
            CustomUnityPlayerActivity.SetAudioPermission(Boolean.getBoolean("audio"));
            CustomUnityPlayerActivity.StartRecording(activity, System.getProperty("output"));
            // StartRecording asks for screen-capture consent 500 ms later on the main looper. The
            // paused looper must be advanced that far before the request exists.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
            System.out.println("  consent asked with request code " + consent.requestCode + "; the stand-in accepts");
            // Answers the consent request with RESULT_OK and the consent data from
            // ScreenCaptureConsent.accepted(), which is what lets recording start.
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, ScreenCaptureConsent.accepted());
            // The recorder sits in a private static field, so it is read by reflection. Its shadow
            // reports the settings that were applied.
            ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getStaticField(
                    CustomUnityPlayerActivity.class, "mMediaRecorder"));
            System.out.println("  MediaRecorder: " + recorder.getVideoWidth() + "x" + recorder.getVideoHeight() + ", "
                    + recorder.getVideoFrameRate() + " fps, " + recorder.getVideoEncodingBitRate() + " bit/s, audio source "
                    + recorder.getAudioSource() + ", to " + recorder.getOutputPath());
            // After stopping, the print shows inited, started and stopped, in that order.
            CustomUnityPlayerActivity.StopRecording(activity);
            printUnityMessages();
        }

        System.out.println("== Saving to the gallery");
        if (given("picture", "video")) {
            save(System.getProperty("picture"), false, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            save(System.getProperty("video"), true, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }

        System.out.println("== Video into a Unity texture");
        if (given("video")) {
            play("file://" + Paths.get(System.getProperty("video")).toAbsolutePath());
        }
    }

    private void save(String file, boolean video, Uri collection) throws Exception {
        // Drops the last extension only: "shot.final.png" gives "shot.final", and a name without a
        // dot stays as is. The saver adds its own extension, which the LIKE pattern below matches
        // with ".%".
        String name = Paths.get(file).getFileName().toString().replaceFirst("\\.[^.]*$", "");
        // Takes a snapshot of the live threads so that threads started by SaveMediaAsync can be
        // found afterwards. Each new thread is waited for up to 10 s.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        CustomUnityPlayerActivity.SaveMediaAsync(RuntimeEnvironment.getApplication(), Files.readAllBytes(Paths.get(file)), name, video);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(10000);
        }
        // Looks up the stored row by display name in the given collection. An empty cursor means
        // the save produced no row.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(collection, null,
                MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[] {name + ".%"}, null)) {
            if (!row.moveToFirst()) {
                System.out.println("  " + file + ": nothing was stored (see the error printed above)");
                return;
            }
            // Builds the item's content URI from the collection and its _ID, then reads the stored
            // bytes back to count them.
            Uri uri = Uri.withAppendedPath(collection, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
                System.out.println("  " + uri + ": " + row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                        + ", " + row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)) + ", in "
                        + row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)) + ", "
                        + in.readAllBytes().length + " bytes stored");
            }
        }
    }

    private void play(String url) {
        // Robolectric's MediaPlayer decodes nothing: it plays any file as 2 s of 640x360.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The zero preparation delay in that MediaInfo lets a single idle of the main looper
        // finish preparation.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Id 1 is how the static Multithreaded* calls find this player. The callback prints each
        // event as it arrives.
        VideoPlayer player = new VideoPlayer(activity, url, 1, new VideoPlayerCallback() {
            public void OnPrepared() { System.out.println("  OnPrepared"); }
            public void OnFirstFrameReady() { System.out.println("  OnFirstFrameReady"); }
            public void OnEndReached() { System.out.println("  OnEndReached"); }
            public void OnError(String error) { System.out.println("  OnError " + error); }
            public void OnUnityTextureIdChanged(int textureID, int width, int height) {
                System.out.println("  OnUnityTextureIdChanged texture " + textureID + ", " + width + "x" + height);
            }
            public void Log(String message) { System.out.println("  Log " + message); }
        });
        VideoPlayer.MultithreadedLoad(1);
        // The shadow MediaPlayer reports no frame size of its own. Width and height are written
        // into its fields after Load has created the player and before the looper runs
        // preparation.
        ReflectionHelpers.setField(shadowOf(player.mediaPlayer), "videoWidth", 640);
        ReflectionHelpers.setField(shadowOf(player.mediaPlayer), "videoHeight", 360);
        ShadowLooper.idleMainLooper();
        // Nothing decodes, so the SurfaceTexture frame callback is invoked by hand. The update
        // that follows consumes that frame, which leads to OnFirstFrameReady and
        // OnUnityTextureIdChanged once the looper runs.
        player.onFrameAvailable(player.surfaceTexture);
        VideoPlayer.MultithreadedUpdate(1);
        ShadowLooper.idleMainLooper();
        player.Pause();
        System.out.println("  paused: IsPlaying " + player.IsPlaying());
        // SeekTo takes seconds, so 1.5 leaves 0.5 s of the 2 s clip.
        player.SeekTo(1.5f);
        player.Play();
        ShadowLooper.idleMainLooper();
        System.out.println("  after SeekTo(1.5) and Play: IsPlaying " + player.IsPlaying() + ", GetSeekPosition "
                + player.GetSeekPosition() + " s of " + player.GetVideoLength() + " s, " + player.GetVideoWidth() + "x" + player.GetVideoHeight());
        // 2000 ms covers the remaining 0.5 s, so playback reaches the end and OnEndReached is
        // printed.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        VideoPlayer.MultithreadedUnload(1);
        // After MultithreadedUnload the id no longer resolves, so this prints "is gone".
        System.out.println("  unloaded: player 1 " + (VideoPlayer.getVideoPlayer(1) == null ? "is gone" : "is still there"));
    }
}
