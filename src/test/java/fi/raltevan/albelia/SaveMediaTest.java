/*
 * Checks that saved pictures and videos reach the gallery with the expected name, MIME type,
 * folder and content. On the default SDK, saves are read back as MediaStore rows through the
 * ContentResolver. The last test forces SDK_INT to Android 9, where the files must appear in the
 * public Pictures and Movies folders and be passed to the media scanner. SaveMediaAsync stores
 * from another thread, so its test polls.
 */
package fi.raltevan.albelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SaveMediaTest {
    /**
     * storedBytes expects exactly one row, so each test relies on its collection being empty when
     * it starts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * A 3x2 image with one red pixel at (1, 1), compressed as PNG, so the size and that pixel can
     * be checked after the round trip.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 1, Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /** The one row under collection, checked for name, MIME type and folder; returns its bytes. */
    private byte[] storedBytes(Uri collection, String name, String mimeType, String folder) throws Exception {
        // With no projection, selection or order, the query returns every row of the collection.
        try (Cursor row = resolver.query(collection, null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(name, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(mimeType, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
            assertEquals(folder, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            // The item's URI is the collection URI with the row's _ID appended.
            Uri uri = ContentUris.withAppendedId(collection, row.getLong(row.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = resolver.openInputStream(uri)) {
                return in.readAllBytes();
            }
        }
    }

    @Test
    public void saveImageStoresAPngUnderPictures() throws Exception {
        // The name gains .png, is typed image/png, and goes to the Pictures folder.
        CustomUnityPlayerActivity.SaveImage(context, png(), "shot");

        byte[] stored = storedBytes(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "shot.png", "image/png", Environment.DIRECTORY_PICTURES);
        // Decoding proves the stored bytes are still the same image, not only that some bytes
        // arrived.
        Bitmap read = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(3, read.getWidth());
        assertEquals(2, read.getHeight());
        assertEquals(Color.RED, read.getPixel(1, 1));
    }

    @Test
    public void saveImageThrowsOnBytesThatAreNoImage() {
        // Bytes that are not an image end in a NullPointerException rather than a stored row; this
        // test fixes that behaviour.
        assertThrows(NullPointerException.class,
                () -> CustomUnityPlayerActivity.SaveImage(context, new byte[] {1, 2, 3}, "broken"));
    }

    @Test
    public void saveMediaAsyncStoresAPictureOnItsOwnThread() throws Exception {
        CustomUnityPlayerActivity.SaveMediaAsync(context, png(), "async", false);

        // The save runs on a thread the test cannot join. The test polls every 20 ms while the
        // collection is empty and uptime is before the deadline.
        long deadline = SystemClock.uptimeMillis() + 5000;
        while (count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 0 && SystemClock.uptimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    private int count(Uri collection) {
        try (Cursor rows = resolver.query(collection, null, null, null, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void saveVideoStoresTheBytesUnchangedUnderMovies() throws Exception {
        // A video is stored unchanged, so these bytes can be compared byte for byte.
        byte[] mp4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        CustomUnityPlayerActivity.SaveVideo(context, mp4, "clip");

        // A video gains .mp4, is typed video/mp4, and goes to the Movies folder.
        assertArrayEquals(mp4, storedBytes(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", Environment.DIRECTORY_MOVIES));
    }

    @Test
    public void beforeAndroid10FilesLandInThePublicFoldersAndAreScanned() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forces the Android 9 path. The finally block restores the real value so later tests are
        // unaffected even if a save throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            CustomUnityPlayerActivity.SaveImage(context, png(), "old");
            CustomUnityPlayerActivity.SaveVideo(context, new byte[] {7, 8, 9}, "oldclip");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // Before Android 10 the files are written under the public Pictures and Movies
        // directories, with the given names plus their extensions.
        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "old.png");
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "oldclip.mp4");
        assertEquals(3, BitmapFactory.decodeFile(image.getPath()).getWidth());
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(video.toPath()));
        // Both paths must have been passed to the media scanner so that the gallery lists them.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(image.toString()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.toString()));
    }
}
