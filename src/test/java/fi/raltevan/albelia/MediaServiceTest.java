/*
 * Starts MediaService through Robolectric and checks that onStartCommand puts it in the foreground
 * with notification 1 on the MediaService channel.
 */
package fi.raltevan.albelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {
    @Test
    public void startedItRunsInTheForegroundWithItsNotification() {
        // create followed by startCommand, with flags 0 and start id 1, runs onStartCommand once.
        MediaService service = Robolectric.buildService(MediaService.class, new Intent()).create().startCommand(0, 1).get();

        ShadowService shadow = shadowOf(service);
        assertEquals(1, shadow.getLastForegroundNotificationId());
        assertEquals("MediaService", shadow.getLastForegroundNotification().getChannelId());
        // The service is still in the foreground, since nothing stopped it.
        assertFalse(shadow.isForegroundStopped());
    }
}
