/*
 * Bridges a Unity game to Android screen recording, launch-intent URI data and gallery saving, and
 * reports each outcome to Unity through UnitySendMessage. Every piece of recorder state is static
 * and shared, so InitializeRecorder must run before StartRecording, and onCreate must already have
 * built mediaServiceIntent. StartRecording starts MediaService and then asks the system for
 * screen-capture consent. The answer comes back through onActivityResult, which prepares the
 * recorder, mirrors the display into it and starts it. StopRecording tears that chain down again.
 * SaveMediaAsync writes PNG or MP4 bytes into the public Pictures or Movies collection on a
 * background thread.
 */
package fi.raltevan.albelia;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CustomUnityPlayerActivity extends UnityPlayerActivity {

    /**
     * Set only by InitializeRecorder, and used by every recorder method to reach the activity, so
     * it is a precondition for StartRecording and StopRecording.
     */
    private static Activity globalUnityActivity;
    /**
     * Request code passed with the screen-capture consent intent, so onActivityResult can tell the
     * consent result apart from other results.
     */
    private static final int CAST_PERMISSION_CODE = 22;
    /**
     * Stored by StartRecording, then used as the MediaRecorder output file by prepareRecording and
     * as the scan target by scanLastFile.
     */
    private static String globalFilePath;
    /**
     * When true, prepareRecording adds a microphone source and an AAC encoder; it defaults to
     * false, which gives video-only files.
     */
    private static boolean audioPermission;
    /**
     * Built in onCreate but started and stopped by the static methods, so those methods depend on
     * the activity having been created first.
     */
    private static Intent mediaServiceIntent;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Reports the launch intent's URI to Unity when the activity is created; onNewIntent does
        // the same for intents that arrive later.
        handleIntentURIScheme(UnityPlayer.currentActivity.getIntent());

        mediaServiceIntent = new Intent(this, MediaService.class);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntentURIScheme(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the consent request is handled. A result other than RESULT_OK stops the
        // MediaService that StartRecording started, and no recording is begun.
        switch (requestCode) {
            case CAST_PERMISSION_CODE:
                if (resultCode != RESULT_OK) {
                    globalUnityActivity.stopService(mediaServiceIntent);
                    return;
                }
                startRecordingOnActivityResult(resultCode, intent);
                return;
            default:
        }
    }

    private static MediaRecorder mMediaRecorder;
    private static MediaProjectionManager mProjectionManager;
    private static MediaProjection mMediaProjection;
    private static VirtualDisplay mVirtualDisplay;
    private static DisplayMetrics mDisplayMetrics;
    /**
     * Defaults of 720x1240 at 30 fps and 1024000 bps apply until a setter changes them; a change
     * only takes effect at the next prepareRecording.
     */
    private static int videoWidth = 720;
    private static int videoHeight = 1240;
    private static int videoFrameRate = 30;
    private static int videoBitRate = 1024000;

    /**
     * Releases any previous recorder and drops the old projection and display references, then
     * creates a fresh MediaRecorder. It also caches the projection manager and the real display
     * metrics, whose density getVirtualDisplay uses later.
     */
    public static void InitializeRecorder(Activity activity)
    {
        globalUnityActivity = activity;
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
        mMediaRecorder = null;
        mVirtualDisplay = null;
        mMediaProjection = null;
        mDisplayMetrics = null;
        mProjectionManager = null;
        mMediaRecorder = new MediaRecorder();
        mProjectionManager = (MediaProjectionManager) globalUnityActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mDisplayMetrics = new DisplayMetrics();
        globalUnityActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        UnityPlayer.UnitySendMessage("VideoRecorder","RecorderStateChanged","inited");
    }

    /**
     * Only records the flag read by the next prepareRecording; it requests no permission itself.
     */
    public static void SetAudioPermission(boolean permissionAudio) {
        audioPermission = permissionAudio;
    }

    // Required minimum 1 FPS
    public static void SetVideoFrameRate(int frameRate) {
        // The accepted range is 1 to 120 inclusive. Other values are ignored and the previous rate
        // is kept, so 0 or 240 leaves the default 30.
        if (frameRate < 1 || frameRate > 120) {
            return;
        }
        videoFrameRate = frameRate;
    }

    public static void SetVideoResolution(int videoResolutionX, int videoResolutionY) {
        // Both sizes must be positive, or neither is changed. X becomes the width and Y becomes
        // the height passed to setVideoSize and to the virtual display.
        if (videoResolutionX <= 0 || videoResolutionY <= 0) {
            return;
        }
        videoHeight = videoResolutionY;
        videoWidth = videoResolutionX;
    }

    public static void SetVideoBitRate(int bitRate) {
        // Values below 1000 are ignored, so 500 keeps the previous 1024000.
        if (bitRate < 1000) {
            return;
        }
        videoBitRate = bitRate;
    }

    /**
     * The service is started first, and the consent dialog is launched 500 ms later on the calling
     * thread's Looper, so the caller's thread must have one. The result arrives in
     * onActivityResult under CAST_PERMISSION_CODE.
     */
    public static void StartRecording(Activity activity, String filePath)
    {
        globalFilePath = filePath;
        globalUnityActivity.startService(mediaServiceIntent);

        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                globalUnityActivity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), CAST_PERMISSION_CODE);
            }
        }, 500);
    }

    public static void StopRecording(Activity activity)
    {
        boolean recordingException = false;
        // stop finalizes the file and reset returns the recorder to its initial state, so
        // prepareRecording can configure it again. If stop throws, the error is reported to Unity
        // and the stopped message and the media scan are skipped.
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
                mMediaRecorder.reset();
            } catch (Exception stopException) {
                recordingException = true;
                UnityPlayer.UnitySendMessage("VideoRecorder","RecorderStateChanged","error");
            }
        }

        // The display and the projection are released, and the service is stopped, whether or not
        // stopping the recorder succeeded.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
        }
        globalUnityActivity.stopService(mediaServiceIntent);

        if(recordingException == false) {
            UnityPlayer.UnitySendMessage("VideoRecorder", "RecorderStateChanged", "stopped");
            scanLastFile();
        }
    }

    private static void scanLastFile()
    {
        // Broadcasts a media-scan request for the last output path so gallery apps index the new
        // video.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(globalFilePath));
        mediaScanIntent.setData(contentUri);
        globalUnityActivity.sendBroadcast(mediaScanIntent);
    }

    /**
     * The configuration order follows the MediaRecorder state machine: sources first, then the
     * output format, then the encoders, then the rate and size, then the file, and prepare last.
     * Returns false after sending "error" when storage is not mounted or any step throws.
     */
    private static boolean prepareRecording() {
        Log.d("AndroidScreenRecord", "Prepare2");
        // Check that the device has external storage, and it is currently mounted
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
             Log.d("AndroidScreenRecord", "Failed to get external storage");
             UnityPlayer.UnitySendMessage("VideoRecorder","RecorderStateChanged","error");
            return false;
        }

        try {
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            if(audioPermission) mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            if(audioPermission) mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            mMediaRecorder.setVideoEncodingBitRate(videoBitRate);
            mMediaRecorder.setVideoFrameRate(videoFrameRate); //after setVideoSource(), setOutFormat()
            // The capture rate is set equal to the encoding frame rate, so frames are captured at
            // the rate they are encoded.
            mMediaRecorder.setCaptureRate(videoFrameRate);
            mMediaRecorder.setVideoSize(videoWidth, videoHeight); //after setVideoEncoder()
            mMediaRecorder.setOutputFile(globalFilePath);
            mMediaRecorder.prepare();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UnityPlayer.UnitySendMessage("VideoRecorder","RecorderStateChanged","error");
            return false;
        }
    }

    /**
     * Turns the consent result into a MediaProjection. The recorder must be prepared before
     * getVirtualDisplay asks for its surface, and the display must exist before start so frames
     * reach the encoder. If prepare fails, nothing is started and prepareRecording has already
     * reported the error.
     */
    private void startRecordingOnActivityResult(int resultCode, Intent data) {
        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
        if (prepareRecording()) {
            mVirtualDisplay = getVirtualDisplay();
            try {
                mMediaRecorder.start();
            } catch (Exception e) {
                e.printStackTrace();
                UnityPlayer.UnitySendMessage("VideoRecorder","RecorderStateChanged","error");
                return;
            }
            UnityPlayer.UnitySendMessage("VideoRecorder","RecorderStateChanged","started");
        }
    }

    private static VirtualDisplay getVirtualDisplay() {
        int screenDensity = mDisplayMetrics.densityDpi;
        // The density comes from the real display metrics, while the size comes from the
        // configured video resolution.
        // Android 14 and later refuse to capture until a callback is registered on the projection.
        mMediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        // AUTO_MIRROR copies the default display's content onto the recorder's input surface. For
        // example, a 1080x2400 screen at 420 dpi is recorded into 720x1240 frames at 420 dpi.
        return mMediaProjection.createVirtualDisplay(CustomUnityPlayerActivity.class.getSimpleName(), videoWidth,
                videoHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null, null);
    }

    private void handleIntentURIScheme(Intent intent)
    {
        String intentData;

        // A missing URI becomes an empty string, so Unity's Main.OnNewIntent always receives a
        // string argument.
        Uri uri = intent.getData();
        if (uri == null) {
            intentData = "";
        } else {
            intentData = uri.toString();
        }

        UnityPlayer.UnitySendMessage("Main", "OnNewIntent", intentData);
    }

    public static String GetURISchemeData()
    {
        // Reads whatever intent the current Unity activity holds when called, returning an empty
        // string when that intent carries no data.
        Uri intentUri = UnityPlayer.currentActivity.getIntent().getData();
        if (intentUri == null)
        {
            return "";
        }

        return intentUri.toString();
    }

    public static void SaveMediaAsync(final Context context, final byte[] mediaData, final String mediaDisplayName, final boolean saveVideo) {


         // Runs the save off the calling thread. Exceptions are only printed and never reported
         // back to the caller. saveVideo chooses the MP4 path over the PNG path.
         new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (saveVideo) {
                        SaveVideo(context, mediaData, mediaDisplayName);
                    } else {
                        SaveImage(context, mediaData, mediaDisplayName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    public static void SaveImage(Context context, final byte[] mediaData, @NonNull String displayName) throws IOException {
        final String mimeType = "image/png";

        OutputStream outputStream = null;
        File file = null;

        try {
            // On Android 10 and later a MediaStore row is inserted under Pictures, with the
            // display name used as given. Older versions write displayName plus .png into the
            // public Pictures directory, creating it if needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final ContentResolver resolver = context.getContentResolver();
                final ContentValues contentValues = new ContentValues();

                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

                final Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (imageUri == null)
                    throw new IOException("Failed to create new MediaStore record.");

                outputStream = resolver.openOutputStream(imageUri);
            } else {
                final File imagesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString());
                if (!imagesDir.exists())
                    imagesDir.mkdir();

                file = new File(imagesDir, displayName + ".png");
                outputStream = new FileOutputStream(file);
            }

            // mediaData must be an encoded image that BitmapFactory can decode. It is re-encoded
            // as PNG, where the quality value of 100 has no effect because PNG is lossless.
            Bitmap bitmap = BitmapFactory.decodeByteArray(mediaData, 0, mediaData.length);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream))
                throw new IOException("Failed to save bitmap.");

            outputStream.flush();
        } finally {
            // Closing in finally releases the stream even when decoding or writing throws.
            if (outputStream != null)
                outputStream.close();
        }

        // Allow gallery apps to see the media
        if (file != null)
            MediaScannerConnection.scanFile(context, new String[] { file.toString() }, null, null);
    }

    public static void SaveVideo(Context context, final byte[] mediaData, @NonNull String displayName) throws IOException {
        OutputStream outputStream = null;
        File file = null;

        try {
            // Same storage split as SaveImage, but under Movies with the video/mp4 type. Older
            // versions add a .mp4 suffix to the file name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final ContentResolver resolver = context.getContentResolver();
                final ContentValues contentValues = new ContentValues();

                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);

                final Uri destinationUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (destinationUri == null)
                    throw new IOException("Failed to create new MediaStore record.");

                outputStream = resolver.openOutputStream(destinationUri);
            } else {
                final File destinationDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString());
                if (!destinationDir.exists())
                    destinationDir.mkdir();

                file = new File(destinationDir, displayName + ".mp4");
                outputStream = new FileOutputStream(file);
            }

            // The bytes are copied unchanged; nothing checks that they form a valid MP4.
            outputStream.write(mediaData, 0, mediaData.length);

            outputStream.flush();
        } finally {
            if (outputStream != null)
                outputStream.close();
        }

        // Allow gallery apps to see the media
        if (file != null)
            MediaScannerConnection.scanFile(context, new String[] { file.toString() }, null, null);
    }
}
