/*
 * Robolectric tests of the IM bridge that the Unity scripts call. Each call reaches the stub IM
 * SDK, and its answer returns as a Unity message of the form "IM.method json", which
 * GameRun.lastUnityMessage reads from the Unity log tag. Before each test, a UnityPlayerActivity
 * is set up and the bridge is initialised, so the init answer is the last message before the
 * test's own calls.
 */
package com.TaltaBex.u3d.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.britenor.jyjh.GameRun;
import com.britenor.jyjh.UnityPlayerActivity;
import com.ruiwen.im.sdk.lib.event.MessageEvent;
import com.ruiwen.im.sdk.lib.event.MessageEventSource;
import com.ruiwen.im.sdk.lib.model.login.ReconnectNotify;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IMSDKManagerUnityExtensionTest {
    /**
     * This is a shared singleton that every test's init sets up again.
     */
    private final IMSDKManagerUnityExtension im = IMSDKManagerUnityExtension.getInstance();
    private final String dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
    private UnityPlayerActivity activity;

    @Before
    public void init() {
        // The bridge's permission request is later read from this activity's shadow, so the
        // activity must exist before the bridge is called.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The object name IM becomes the prefix of every answer, and the non-empty app id makes
        // this init answer result 0.
        im.GTImSdk_Init("app-1", "union", true, false, false, "IM");
    }

    private static void assertSent(String method, String json) {
        // Checks only the latest message; when one call sends several, as stopping a recording
        // does, the test reads the log itself.
        assertEquals("IM." + method + " " + json, GameRun.lastUnityMessage());
    }

    @Test
    public void initAnswersZeroWithAnAppIdAndOneWithout() {
        assertSent("onGTImSdkLiveInitResult", "{\"result\":0,\"msg\":\"初始化成功\"}");
        // The stub's init returns false for an empty app id, which the bridge answers with result
        // 1.
        im.GTImSdk_Init("", "union", true, false, false, "IM");
        assertSent("onGTImSdkLiveInitResult", "{\"result\":1,\"msg\":\"初始化失败\"}");
    }

    @Test
    public void bindingAnswersLoginWithMsgAndUserIdAndLogoutAnswersItsResult() {
        // The array arrives in the answer as the channels list, in the same order.
        im.GTImSdk_Binding("42", "Nick", new String[]{"world", "guild"});
        assertSent("onGTImSdkLiveLoginResp",
                "{\"result\":0,\"msg\":\"login success\",\"userId\":\"42\",\"nickname\":\"Nick\",\"channels\":[\"world\",\"guild\"]}");
        im.GTImSdk_LogOut();
        assertSent("onGTImSdkLiveLoginOutResp", "{\"result\":0,\"msg\":\"登出成功\"}");
        // The first logout cleared the user, so the stub's logout now returns false and the answer
        // is result 1.
        im.GTImSdk_LogOut();
        assertSent("onGTImSdkLiveLoginOutResp", "{\"result\":1,\"msg\":\"登出失败\"}");
    }

    @Test
    public void recordingAsksForTheMicrophoneAndAnswersRecordVolumeRecognitionAndPlay() {
        im.GTImSdk_SetPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        String path = dir + "/voice.pcm";
        // With volume shown, startAudioRecord sends a volume notice before anything else.
        im.GTImSdk_setRecordMaxDuration(60, true);
        im.GTImSdk_startAudioRecord(path, "m1", 1);
        im.GTImSdk_stopAudioRecord();
        // Stopping sends the record answer and then the recognition answer, because the audio flag
        // 1 is non-zero, so the last three messages are volume, record and recognize.
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        assertEquals("IM.onGTImSdkLiveRecordVolumeNotify {\"volume\":0,\"ext\":\"m1\"}", sent.get(sent.size() - 3).msg);
        assertEquals("IM.onGTImSdkLiveImAudioRecordResp {\"result\":0,\"msg\":\"record success\",\"path\":\""
                + path + "\",\"time\":0,\"ext\":\"m1\"}", sent.get(sent.size() - 2).msg);
        assertSent("onGTImSdkLiveImAudioRecognizeResp",
                "{\"result\":0,\"msg\":\"recognize success\",\"text\":\"\",\"ext\":\"m1\"}");

        // Playing starts because stopping just wrote the file at path; only the local path is
        // used, so the url can be empty.
        im.GTImSdk_playAudio("", path, "m1");
        assertSent("onGTImSdkLiveImAudioPlayResp", "{\"result\":0,\"msg\":\"play start\",\"path\":\"" + path + "\",\"ext\":\"m1\"}");
    }

    @Test
    public void speechLanguageIsAnswered() {
        // The stub returns true for any languages, so the answer is result 0.
        im.GTImSdk_setSpeech_language(1, 2);
        assertSent("onGTImSdk_setSpeech_language", "{\"result\":0,\"msg\":\"设置语音识别语言成功\"}");
    }

    @Test
    public void uploadAnswersFileurlAndFileidThatDownloadFetches() throws Exception {
        Files.write(new File(dir, "picture.png").toPath(), "picture".getBytes());
        im.GTImSdk_uploadFile(dir + "/picture.png", "u1");
        String answer = GameRun.lastUnityMessage();
        // Only the method name before the first space is compared, because the JSON holds a random
        // file id.
        assertEquals("IM.onGTImSdkLiveImUploadFileResp", answer.substring(0, answer.indexOf(' ')));
        JSONObject upload = new JSONObject(answer.substring(answer.indexOf('{')));
        // The stub stores the upload as a file named by its id, so the URL's last segment equals
        // fileid.
        assertEquals(upload.getString("fileid"), new File(upload.getString("fileurl")).getName());

        // fileurl is a file: URI, which the stub turns back into a file and copies to copy.png.
        im.GTImSdk_downloadFileReq(upload.getString("fileurl"), dir + "/copy.png", "d1");
        assertSent("onGTImSdkLiveDownloadFileResp", "{\"result\":0,\"path\":\"" + dir + "/copy.png\",\"ext\":\"d1\"}");
        assertEquals("picture", new String(Files.readAllBytes(new File(dir, "copy.png").toPath())));
    }

    @Test
    public void reconnectNoticeIsPassedOnOnlyWithResultCodeZero() {
        ReconnectNotify notify = new ReconnectNotify();
        notify.openId = "42";
        // With result code 1 nothing is passed on, so the last message is still the init answer
        // from init().
        MessageEventSource.getSingleton().postMessageEvent(new MessageEvent(69651, 1, notify));
        assertSent("onGTImSdkLiveInitResult", "{\"result\":0,\"msg\":\"初始化成功\"}");
        // With result code 0 the notice's openId is forwarded to Unity.
        MessageEventSource.getSingleton().postMessageEvent(new MessageEvent(69651, 0, notify));
        assertSent("onGTImSdkLiveReconnectNotify", "{\"openId\":\"42\"}");
    }
}
