/*
 * Checks screen recording from StartRecording to StopRecording. Each test launches the activity
 * and calls InitializeRecorder. startAndAnswer then starts recording, which starts MediaService at
 * once and asks for screen-capture consent 500 ms later with request code 22, and feeds back the
 * given result. The outcome is read from the shadow of the private static MediaRecorder, the
 * virtual display's size, the messages sent to Unity, the stopped service and the broadcast
 * intents.
 */
package fi.raltevan.albelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.ScreenCaptureConsent;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {
    private CustomUnityPlayerActivity activity;
    private ShadowActivity shadowActivity;
    /**
     * The output file lives in the JVM's temporary directory; the recorder's output path and the
     * scan broadcast are compared with it.
     */
    private final String path = new File(System.getProperty("java.io.tmpdir"), "recording.mp4").getPath();

    @Before
    public void launchAndInitialize() {
        // The launch sends Main.OnNewIntent(), which is why every expected message list starts
        // with it.
        activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class, new Intent()).setup().get();
        shadowActivity = shadowOf(activity);
        // Sends RecorderStateChanged(inited) before any test body runs.
        CustomUnityPlayerActivity.InitializeRecorder(activity);
    }

    /** StartRecording, then the consent request 500 ms later, answered with the given result. */
    private void startAndAnswer(int resultCode, Intent consent) {
        CustomUnityPlayerActivity.StartRecording(activity, path);
        // MediaService is started at once, before consent is asked.
        assertEquals(MediaService.class.getName(), shadowActivity.getNextStartedService().getComponent().getClassName());
        // After 499 ms there is no request, and one more millisecond produces it, which pins the
        // delay at exactly 500 ms.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertNull(shadowActivity.getNextStartedActivityForResult());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        ShadowActivity.IntentForResult request = shadowActivity.getNextStartedActivityForResult();
        assertEquals(22, request.requestCode);
        // Delivers the answer as if the consent screen had returned it.
        shadowActivity.receiveResult(request.intent, resultCode, consent);
    }

    private static ShadowMediaRecorder recorder() {
        // The field is private and static, so it is read by reflection.
        MediaRecorder recorder = ReflectionHelpers.getStaticField(CustomUnityPlayerActivity.class, "mMediaRecorder");
        return shadowOf(recorder);
    }

    @Test
    public void acceptedRecordingUsesTheSettingsAndStops() {
        // Recording needs mounted external storage; the last test shows what happens without it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CustomUnityPlayerActivity.SetVideoResolution(640, 360);
        CustomUnityPlayerActivity.SetVideoFrameRate(24);
        CustomUnityPlayerActivity.SetVideoBitRate(2_000_000);
        CustomUnityPlayerActivity.SetAudioPermission(true);
        // Out of range: each leaves the value set above.
        CustomUnityPlayerActivity.SetVideoFrameRate(0);
        CustomUnityPlayerActivity.SetVideoFrameRate(121);
        // A zero or negative width or height is refused, and so is 999 bit/s.
        CustomUnityPlayerActivity.SetVideoResolution(0, 480);
        CustomUnityPlayerActivity.SetVideoResolution(320, -1);
        CustomUnityPlayerActivity.SetVideoBitRate(999);

        startAndAnswer(Activity.RESULT_OK, ScreenCaptureConsent.accepted());

        ShadowMediaRecorder recorder = recorder();
        // The recorder is in STATE_RECORDING after RESULT_OK, so consent is what starts it.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(640, recorder.getVideoWidth());
        assertEquals(360, recorder.getVideoHeight());
        assertEquals(24, recorder.getVideoFrameRate());
        assertEquals(2_000_000, recorder.getVideoEncodingBitRate());
        // SetAudioPermission(true) selects the microphone as the audio source.
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(path, recorder.getOutputPath());
        // The virtual display that feeds the recorder is created at the same 640x360.
        VirtualDisplay display = ReflectionHelpers.getStaticField(CustomUnityPlayerActivity.class, "mVirtualDisplay");
        DisplayMetrics size = new DisplayMetrics();
        display.getDisplay().getRealMetrics(size);
        assertEquals(640, size.widthPixels);
        assertEquals(360, size.heightPixels);

        CustomUnityPlayerActivity.StopRecording(activity);

        // StopRecording sends stopped after started.
        assertEquals(List.of("Main.OnNewIntent()", "VideoRecorder.RecorderStateChanged(inited)",
                "VideoRecorder.RecorderStateChanged(started)", "VideoRecorder.RecorderStateChanged(stopped)"), UnityMessages.all());
        assertEquals(MediaService.class.getName(), shadowActivity.getNextStoppedService().getComponent().getClassName());
        // The first broadcast asks the media scanner to scan the output file so that the recording
        // appears in the gallery.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(path)), scan.getData());
    }

    @Test
    public void refusedConsentStopsMediaServiceWithoutStarting() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A refused consent comes back as RESULT_CANCELED with no data.
        startAndAnswer(Activity.RESULT_CANCELED, null);

        // MediaService is stopped even though recording never started, and no started or error
        // message follows inited.
        assertEquals(MediaService.class.getName(), shadowActivity.getNextStoppedService().getComponent().getClassName());
        assertEquals(List.of("Main.OnNewIntent()", "VideoRecorder.RecorderStateChanged(inited)"), UnityMessages.all());
    }

    @Test
    public void unmountedStorageSendsErrorAndRecordsNothing() {
        // Storage is removed: consent is still given, yet the recorder stays in its initial state,
        // no virtual display is created, and Unity gets an error state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        startAndAnswer(Activity.RESULT_OK, ScreenCaptureConsent.accepted());

        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
        assertNull(ReflectionHelpers.getStaticField(CustomUnityPlayerActivity.class, "mVirtualDisplay"));
        assertEquals(List.of("Main.OnNewIntent()", "VideoRecorder.RecorderStateChanged(inited)",
                "VideoRecorder.RecorderStateChanged(error)"), UnityMessages.all());
    }
}
