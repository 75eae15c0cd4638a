/*
 * Checks how CustomUnityPlayerActivity passes link data to Unity. The launch intent and each new
 * intent send Main.OnNewIntent with the intent's URI, or with an empty argument when the intent
 * carries none. GetURISchemeData keeps returning the launch URI.
 */
package fi.raltevan.albelia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    @Test
    public void launchAndNewIntentsSendTheirUriToMain() {
        ActivityController<CustomUnityPlayerActivity> controller = Robolectric.buildActivity(
                CustomUnityPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("albelia://open?level=3"))).setup();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("albelia://shop")));
        // An ACTION_VIEW intent without data still sends the message, with nothing between the
        // parentheses.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));

        assertEquals(List.of("Main.OnNewIntent(albelia://open?level=3)", "Main.OnNewIntent(albelia://shop)",
                "Main.OnNewIntent()"), UnityMessages.all());
        // This is still the launch link after two new intents.
        assertEquals("albelia://open?level=3", CustomUnityPlayerActivity.GetURISchemeData());
    }

    @Test
    public void launchWithoutDataSendsAndReturnsEmpty() {
        Robolectric.buildActivity(CustomUnityPlayerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        assertEquals(List.of("Main.OnNewIntent()"), UnityMessages.all());
        // A launch without data gives the empty string, not null.
        assertEquals("", CustomUnityPlayerActivity.GetURISchemeData());
    }
}
