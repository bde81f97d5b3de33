/*
 * Robolectric tests of the app's start, the launcher GameMainActivity and UnityPlayerActivity. The
 * tests write clientConfig.json into the external files folder as the launcher's local config.
 * They either turn updates off with use_update false or point client_config_url and code_url at a
 * MockWebServer, which serves its queued answers in order. GameRun.launch and awaitLaunch drive
 * the launcher and return the intent it started, or null when it showed an alert.
 */
package com.britenor.jyjh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class GameMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File local = new File(app.getExternalFilesDir(""), "clientConfig.json");
    /**
     * This is the code file the launcher installs, kept in the internal files folder, apart from
     * the external config.
     */
    private final File code = new File(app.getFilesDir(), "Assembly-CSharp.dll");
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void saveLocalConfig(String json) throws Exception {
        Files.write(local.toPath(), json.getBytes());
        // With storage granted beforehand, GameRun.launch(false) can go on without answering a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void serveUpdates(long dllVersion) throws Exception {
        // server.url gives absolute http URLs on the mock server, one for the remote config and
        // one for the code.
        saveLocalConfig("{\"client_config_url\":\"" + server.url("/clientConfig.json")
                + "\",\"code_url\":\"" + server.url("/Assembly-CSharp.dll") + "\"}");
        // This is the first queued answer, because the update check fetches the remote config
        // before any code.
        server.enqueue(new MockResponse().setBody("{\"dll_version\":" + dllVersion + "}"));
    }

    @Test
    public void appStartSetsUpCrashReportingAndImSdk() {
        // Robolectric builds the manifest's application class, so its onCreate has already run
        // before each test.
        assertTrue(app instanceof GameApplication);
        // The first GTImSdk log comes from the IM SDK set-up at application start.
        assertEquals("IM SDK set up for YOUR_YAYA_APP_ID", ShadowLog.getLogsForTag("GTImSdk").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("CrashReport").size());
    }

    @Test
    public void launcherHidesBarsAsksForStorageAndGoesOnOnceAnswered() throws Exception {
        Files.write(local.toPath(), "{\"use_update\":false}".getBytes());
        ActivityController<GameMainActivity> launcher = Robolectric.buildActivity(GameMainActivity.class).setup();
        int flags = launcher.get().getWindow().getDecorView().getSystemUiVisibility();
        // Masking with 6 keeps only bits 2 and 4, HIDE_NAVIGATION and FULLSCREEN, so any other UI
        // flags the launcher sets don't matter.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN, flags & 6);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(launcher.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action;
        // getNextStartedActivity takes it off the queue.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        // The pause shows that the launcher starts nothing while the request is still unanswered.
        Thread.sleep(200);
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Empty arrays are passed, so the launcher has to go on whatever the answer was.
        launcher.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNotNull(GameRun.awaitLaunch());
    }

    @Test
    public void withoutUpdateLocalCodeIsCopiedAndUnityStarts() throws Exception {
        // With use_update false the server isn't asked, and the copy in external files replaces
        // the installed code.
        saveLocalConfig("{\"use_update\":false}");
        File dll = new File(app.getExternalFilesDir(""), "Assembly-CSharp.dll");
        Files.write(dll.toPath(), "new code".getBytes());

        assertEquals(UnityPlayerActivity.class.getName(), GameRun.launch(false).getComponent().getClassName());
        assertEquals("new code", new String(Files.readAllBytes(code.toPath())));
        // The external copy is moved in, not left behind.
        assertFalse(dll.exists());
    }

    @Test
    public void newDllVersionIsDownloadedAndSavedSoTheNextStartDownloadsNothing() throws Exception {
        serveUpdates(7);
        // This second answer is served as the code file after the config answer.
        server.enqueue(new MockResponse().setBody("code 7"));
        assertNotNull(GameRun.launch(false));
        assertEquals("code 7", new String(Files.readAllBytes(code.toPath())));
        // The saved version is a quoted JSON string, which GetAttributeLong still parses to 7 on
        // the next start.
        assertTrue(new String(Files.readAllBytes(local.toPath())).contains("\"dll_version\":\"7\""));

        server.enqueue(new MockResponse().setBody("{\"dll_version\":7}"));
        assertNotNull(GameRun.launch(false));
        // Three requests in all: config and code on the first start, and only the config on the
        // second, because version 7 is already saved.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void unreachableServerBadConfigOrFailedDownloadShowsAlertWhoseRetryTriesAgain() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the first launch gets a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port;
        saveLocalConfig("{\"client_config_url\":\"" + url + "/c\",\"code_url\":\"" + url + "/d\"}");
        // null means the launcher showed an alert instead of starting an activity.
        assertNull(GameRun.launch(false));

        // "{}" has no dll_version, so parsing the remote config throws and another alert shows.
        server.enqueue(new MockResponse().setBody("{}"));
        // The server now listens on the port the saved config already names.
        server.start(InetAddress.getByName("127.0.0.1"), port);
        retry();
        assertNull(GameRun.awaitLaunch());

        server.enqueue(new MockResponse().setBody("{\"dll_version\":7}"));
        // The config parses, but the code download gets 404.
        server.enqueue(new MockResponse().setResponseCode(404));
        retry();
        assertNull(GameRun.awaitLaunch());
        // No version was saved after the failed download, so the next try fetches the code again.
        assertFalse(new String(Files.readAllBytes(local.toPath())).contains("dll_version"));

        server.enqueue(new MockResponse().setBody("{\"dll_version\":7}"));
        server.enqueue(new MockResponse().setBody("code 7"));
        retry();
        assertNotNull(GameRun.awaitLaunch());
        assertEquals("code 7", new String(Files.readAllBytes(code.toPath())));
    }

    private static void retry() {
        // Clicks the alert's positive button, whose handler recreates the launcher so it checks
        // again.
        GameRun.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void unityActivityShowsThePlayerAndBecomesCurrent() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Building the player is expected to make this activity current.
        assertEquals(activity, UnityPlayer.currentActivity);
        assertEquals(activity, activity.mUnityPlayer.getContext());
        assertTrue(activity.mUnityPlayer.isAttachedToWindow());
    }
}
