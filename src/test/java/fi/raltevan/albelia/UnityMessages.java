package fi.raltevan.albelia;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** What the Unity stand-in received, as "object.method(argument)", oldest first. */
final class UnityMessages {
    static List<String> all() {
        // Reads the UnitySendMessage log entries the UnityPlayer stub writes; Robolectric clears
        // the log between tests.
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
