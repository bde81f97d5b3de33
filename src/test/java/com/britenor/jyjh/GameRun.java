/*
 * Runs the whole program in Robolectric as one JUnit test. The first start answers the launcher's
 * storage request and waits for its update thread, then opens the Unity activity and plays a
 * script of IM bridge calls, and then the launcher starts a second time. The static helpers
 * launch, awaitLaunch, alert and lastUnityMessage are shared with the other tests. Logs go to
 * standard output, and lines that start with "==" mark each step.
 */
package com.britenor.jyjh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.TaltaBex.u3d.api.IMSDKManagerUnityExtension;
import com.cs.jy.guopan.R;
import com.ruiwen.im.sdk.lib.event.MessageEvent;
import com.ruiwen.im.sdk.lib.event.MessageEventSource;
import com.ruiwen.im.sdk.lib.model.login.ReconnectNotify;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The program's start: Robolectric plays the device, this class the device's user and the game's
 * Unity scripts. Run with `mvn -q test -Dtest=GameRun`; surefire takes it for no test otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {
    @Test
    public void run() throws Exception {
        // Logs written at application start, before this point, are printed first; setting the
        // stream then echoes each later log as it is written.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;
        System.out.println("== first start");
        Intent unity = launch(true);
        // null means the launcher showed an alert, so there is no Unity activity to open.
        if (unity == null) {
            return;
        }
        // The launcher's intent is passed on, so the Unity activity starts as the launcher asked.
        Robolectric.buildActivity(UnityPlayerActivity.class, unity).setup();
        File code = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Assembly-CSharp.dll");
        System.out.println("== files/Assembly-CSharp.dll: " + code.length() + " bytes; Unity scripts call the IM bridge");
        playUnityScripts();
        System.out.println("== second start");
        // The second start answers no request and relies on the grant from the first start; it
        // reads the config the first start saved.
        launch(false);
    }

    /** Starts the launcher, answering its storage request if asked to. */
    public static Intent launch(boolean answerPermission) throws Exception {
        Activity launcher = Robolectric.buildActivity(GameMainActivity.class).setup().get();
        if (answerPermission) {
            // These are the permissions that the launcher's onCreate asked for; the whole list is
            // granted.
            String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
            System.out.println("== the launcher asks for " + String.join(",", asked) + "; granted");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the system's permission screen
            // Robolectric doesn't deliver permission results itself, so the launcher's callback is
            // called by hand.
            launcher.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        return awaitLaunch();
    }

    /** Waits for the update thread: the activity it started, or null for an alert. */
    public static Intent awaitLaunch() throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Waits up to 1000 rounds of 10 ms, about ten seconds, for an activity start or an alert.
        for (int i = 0; i < 1000; i++) {
            // Runs the tasks posted to the main looper; without this, nothing the update thread
            // hands to the main thread would run.
            shadowOf(Looper.getMainLooper()).idle();
            if (app.peekNextStartedActivity() != null || alert() != null) {
                break;
            }
            Thread.sleep(10);
        }
        // The alert is checked first, so it wins even if an activity was also started.
        if (alert() != null) {
            System.out.println("== alert: " + shadowOf(alert()).getMessage() + " [" + alert().getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            return null;
        }
        // getNextStartedActivity takes the intent off the queue, so a later launch sees only new
        // starts.
        Intent next = app.getNextStartedActivity();
        System.out.println("== the launcher started " + next.getComponent().getClassName());
        return next;
    }

    /** The alert that shows, or null. */
    public static AlertDialog alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // ShadowAlertDialog keeps the latest dialog even after it is dismissed, so isShowing
        // decides whether one is up.
        return alert != null && alert.isShowing() ? alert : null;
    }

    private static void playUnityScripts() throws Exception {
        IMSDKManagerUnityExtension im = IMSDKManagerUnityExtension.getInstance();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("voice");
        String voice = new File(dir, "voice.pcm").getPath();
        // The empty app id comes first so that Unity receives the failed init answer; the second
        // init uses the app id from resources.
        im.GTImSdk_Init("", "union-1", true, false, false, "IMObserver");
        im.GTImSdk_Init(RuntimeEnvironment.getApplication().getString(R.string.YaYaAppId), "union-1", true, false, false, "IMObserver");
        im.GTImSdk_Binding("10001", "Player", new String[]{"world", "guild"});
        // With volume display on, starting a recording sends a volume notice.
        im.GTImSdk_setRecordMaxDuration(60, true);
        im.GTImSdk_SetPermission();
        System.out.println("== the bridge asks for " + shadowOf(UnityPlayer.currentActivity).getLastRequestedPermission().requestedPermissions[0]);
        im.GTImSdk_startAudioRecord(voice, "msg-1", 1);
        // Moves the clock 3 s, so the stub's record time is min(3000 / 1000, 60) = 3 and it writes
        // 3 * 16000 = 48000 bytes of silence.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        im.GTImSdk_stopAudioRecord();
        // The file now exists, so playing starts; stopPlayAudio then sends a second play answer
        // marked as stopped.
        im.GTImSdk_playAudio("", voice, "msg-1");
        im.GTImSdk_stopPlayAudio();
        im.GTImSdk_setSpeech_language(1, 2);
        im.GTImSdk_uploadFile(voice, "upload-1");
        // The upload answer carries the file URL used for the download below.
        String upload = lastUnityMessage();
        String fileUrl = new JSONObject(upload.substring(upload.indexOf('{'))).getString("fileurl");
        im.GTImSdk_downloadFileReq(fileUrl, new File(dir, "voice-copy.pcm").getPath(), "download-1");
        ReconnectNotify notify = new ReconnectNotify();
        notify.openId = "10001";
        // Result 0 and then 1, so the reconnect notice is passed on once, by the same rule the IM
        // test checks.
        MessageEventSource.getSingleton().postMessageEvent(new MessageEvent(69651, 0, notify));
        MessageEventSource.getSingleton().postMessageEvent(new MessageEvent(69651, 1, notify));
        im.GTImSdk_LogOut();
        im.GTImSdk_release();
    }

    /** The last message sent to Unity: "object.method json". */
    public static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // If no Unity message has been logged yet, get(-1) throws IndexOutOfBoundsException.
        return logs.get(logs.size() - 1).msg;
    }
}
