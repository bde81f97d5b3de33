// Stand-in for the voice IM SDK's client: no server, sound or network. Each call is answered through
// MessageEventSource from its arguments and files; recordings are silence (8 kHz 16-bit PCM).
package com.ruiwen.im.sdk.lib.core;

import android.app.Activity;
import android.os.SystemClock;

import com.ruiwen.im.sdk.lib.event.MessageEvent;
import com.ruiwen.im.sdk.lib.event.MessageEventSource;
import com.ruiwen.im.sdk.lib.model.login.ImThirdLoginResp;
import com.ruiwen.im.sdk.lib.model.tool.DownloadFileResp;
import com.ruiwen.im.sdk.lib.model.tool.ImAudioPlayResp;
import com.ruiwen.im.sdk.lib.model.tool.ImAudioRecognizeResp;
import com.ruiwen.im.sdk.lib.model.tool.ImAudioRecordResp;
import com.ruiwen.im.sdk.lib.model.tool.ImUploadFileResp;
import com.ruiwen.im.sdk.lib.model.tool.RecordVolumeNotify;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.UUID;

public class GTImSdk {
    private static GTImSdk instance;
    private File store;
    private String userId;
    private int maxDuration = 60;
    private boolean showVolume;
    private String recordPath;
    private String recordExt;
    private byte recordFlag;
    private long recordStart;
    private ImAudioPlayResp playing;

    public static GTImSdk getInstance() {
        if (instance == null) {
            instance = new GTImSdk();
        }
        return instance;
    }

    public boolean init(Activity activity, String appId, boolean isTest, boolean isOversea) {
        store = new File(activity.getFilesDir(), "im-store");
        return appId != null && !appId.isEmpty();
    }

    public void setProxy(boolean enterprise) {
    }

    public void Binding(String userId, String nickname, ArrayList<String> channels) {
        ImThirdLoginResp resp = new ImThirdLoginResp();
        boolean ok = userId != null && !userId.isEmpty();
        this.userId = ok ? userId : null;
        resp.result = ok ? 0 : 1;
        resp.describe = ok ? "login success" : "user id is empty";
        resp.openId = userId;
        resp.nickname = nickname;
        resp.channels = channels;
        post(69635, resp.result, resp);
    }

    public boolean logout() {
        boolean bound = userId != null;
        userId = null;
        return bound;
    }

    public void setRecordMaxDuration(int seconds, boolean showVolumeState) {
        maxDuration = seconds;
        showVolume = showVolumeState;
    }

    public void startAudioRecord(String filePath, String ext, byte audioFlag) {
        recordPath = filePath;
        recordExt = ext;
        recordFlag = audioFlag;
        recordStart = SystemClock.elapsedRealtime();
        if (showVolume) {
            RecordVolumeNotify notify = new RecordVolumeNotify();
            notify.ext = ext;
            post(102421, 0, notify);
        }
    }

    public void stopAudioRecord() {
        if (recordPath == null) {
            return;
        }
        ImAudioRecordResp resp = new ImAudioRecordResp();
        resp.path = recordPath;
        resp.ext = recordExt;
        resp.time = (int) Math.min((SystemClock.elapsedRealtime() - recordStart) / 1000, maxDuration);
        recordPath = null;
        try {
            Files.write(new File(resp.path).toPath(), new byte[resp.time * 16000]);
            resp.msg = "record success";
        } catch (Exception e) {
            resp.result = 1;
            resp.msg = e.toString();
        }
        post(102402, resp.result, resp);
        if (resp.result == 0 && recordFlag != 0) {
            ImAudioRecognizeResp recognize = new ImAudioRecognizeResp();
            recognize.msg = "recognize success";
            recognize.text = ""; // silence says nothing
            recognize.ext = resp.ext;
            post(102409, 0, recognize);
        }
    }

    public void playAudio(String url, String filePath, String ext) {
        ImAudioPlayResp resp = new ImAudioPlayResp();
        resp.path = filePath;
        resp.ext = ext;
        if (new File(filePath).isFile()) {
            playing = resp;
            resp.msg = "play start";
        } else {
            resp.result = 1;
            resp.msg = "file not found";
        }
        post(102404, resp.result, resp);
    }

    public void stopPlayAudio() {
        if (playing != null) {
            playing.msg = "play stop";
            post(102404, 0, playing);
            playing = null;
        }
    }

    public boolean setSpeech_language(int type, int outType) {
        return true;
    }

    public void release() {
        userId = null;
        recordPath = null;
        playing = null;
    }

    public void uploadFile(String filePath, String ext) {
        ImUploadFileResp resp = new ImUploadFileResp();
        resp.ext = ext;
        String fileId = UUID.randomUUID().toString();
        File stored = new File(store, fileId);
        resp.msg = copy(new File(filePath), stored);
        resp.result = resp.msg == null ? 0 : 1;
        if (resp.result == 0) {
            resp.fileId = fileId;
            resp.fileUrl = stored.toURI().toString();
        }
        post(102417, resp.result, resp);
    }

    public void downloadFileReq(String url, String filePath, String ext) {
        DownloadFileResp resp = new DownloadFileResp();
        resp.path = filePath;
        resp.ext = ext;
        try {
            resp.msg = copy(new File(URI.create(url)), new File(filePath));
        } catch (IllegalArgumentException e) {
            resp.msg = "not a file url: " + url;
        }
        resp.result = resp.msg == null ? 0 : 1;
        post(102419, resp.result, resp);
    }

    // null when copied, else what went wrong
    private static String copy(File from, File to) {
        try {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (Exception e) {
            return e.toString();
        }
    }

    private static void post(int bCode, int resultCode, Object resultBody) {
        MessageEventSource.getSingleton().postMessageEvent(new MessageEvent(bCode, resultCode, resultBody));
    }
}
