/*
 * Bridges Unity C# calls to the GTImSdk instant-messaging SDK and sends results back to a Unity
 * GameObject as JSON strings. Unity calls the GTImSdk_* methods on the shared instance.
 * GTImSdk_Init must run first, because it stores the GameObject name that every callback targets
 * and registers this object for eight SDK event codes. Init, logout and the speech-language setter
 * report a synchronous boolean outcome at once. Asynchronous SDK events arrive in
 * handleMessageEvent, which casts each result body to its model type, serialises it with Gson and
 * forwards it under a fixed Unity method name.
 */
package com.TaltaBex.u3d.api;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ruiwen.im.sdk.lib.core.GTImSdk;
import com.ruiwen.im.sdk.lib.event.MessageEvent;
import com.ruiwen.im.sdk.lib.event.MessageEventListener;
import com.ruiwen.im.sdk.lib.event.MessageEventSource;
import com.ruiwen.im.sdk.lib.model.login.ImThirdLoginResp;
import com.ruiwen.im.sdk.lib.model.login.ReconnectNotify;
import com.ruiwen.im.sdk.lib.model.tool.DownloadFileResp;
import com.ruiwen.im.sdk.lib.model.tool.ImAudioPlayResp;
import com.ruiwen.im.sdk.lib.model.tool.ImAudioRecognizeResp;
import com.ruiwen.im.sdk.lib.model.tool.ImAudioRecordResp;
import com.ruiwen.im.sdk.lib.model.tool.ImUploadFileResp;
import com.ruiwen.im.sdk.lib.model.tool.RecordVolumeNotify;
import com.unity3d.player.UnityPlayer;
import com.yaya.gson.Gson;

import java.util.ArrayList;

public class IMSDKManagerUnityExtension implements MessageEventListener {
    private final static String TAG = "Unity_Android";
    /**
     * Shared instance handed out by getInstance, created lazily on the first call.
     */
    private static IMSDKManagerUnityExtension Instance;
    private String appId;
    private String uId;
    private boolean isTest;
    /**
     * Name of the Unity GameObject that receives every callback; it stays null until GTImSdk_Init
     * runs.
     */
    private String observer;
    private String Nickname;
    private boolean isOversea;
    private Handler mHandler = new Handler(Looper.myLooper());

    /**
     * Creates the instance on the first call and returns the same one afterwards; the public
     * constructor still lets other code build separate instances that share no state with this
     * one.
     */
    public static IMSDKManagerUnityExtension getInstance() {
        if (Instance == null) {
            Instance = new IMSDKManagerUnityExtension();
        }
        return Instance;
    }

    public IMSDKManagerUnityExtension() { }

    //初始化SDK
    public void GTImSdk_Init(String appid, String unionid, boolean _isTest,boolean _isOversea,boolean setEnterprise, String gameObject) {
        Log.i(TAG, "GTImSdk_Init: appid=" + appid + "isTest=" + _isTest + "isOversea=" + _isOversea + ",observer=" + gameObject);
        appId = appid;
        isTest = _isTest;
        // Must be set before any SendMessageToUnity call, including the init result sent below;
        // otherwise the target name passed to Unity is null.
        observer = gameObject;
        isOversea= _isOversea;
        // Registers this object for each event code that handleMessageEvent switches on, and does
        // so before the SDK is initialised so it is already listening when init runs; a code that
        // is not registered here never reaches the switch.
        MessageEventSource.getSingleton().addLinstener(69635, this);
        MessageEventSource.getSingleton().addLinstener(69651, this);
        MessageEventSource.getSingleton().addLinstener(102421, this);
        MessageEventSource.getSingleton().addLinstener(102402, this);
        MessageEventSource.getSingleton().addLinstener(102404, this);
        MessageEventSource.getSingleton().addLinstener(102417, this);
        MessageEventSource.getSingleton().addLinstener(102419, this);
        MessageEventSource.getSingleton().addLinstener(102409, this);
        // init reports success as a boolean. The proxy setting is applied next whether or not init
        // succeeded, and the outcome is forwarded to Unity as result 0 for success or 1 for
        // failure.
        boolean flag = GTImSdk.getInstance().init(UnityPlayer.currentActivity, appId, isTest,isOversea);
        GTImSdk.getInstance().setProxy(setEnterprise);
        if (flag){
            SendMessageToUnity("onGTImSdkLiveInitResult", "{\"result\":0,\"msg\":\"初始化成功\"}");
        }else{
            SendMessageToUnity("onGTImSdkLiveInitResult", "{\"result\":1,\"msg\":\"初始化失败\"}");
        }
    }

    //绑定用户和频道列表
    public void GTImSdk_Binding(String userId, String nickname, String[] channelIdlist) {
        Log.i(TAG, "GTImSdk_Binding :userId=" + userId + "nickname=" + nickname + "channelList" + channelIdlist);
        // Copies the array into an ArrayList because Binding takes a list; a null array throws
        // here before the SDK is called. Nothing is sent to Unity from this method.
        ArrayList<String> channelIds = new ArrayList<>();
        for (int i = 0; i < channelIdlist.length; i++) {
            channelIds.add(channelIdlist[i]);
        }
        GTImSdk.getInstance().Binding(userId, nickname, channelIds);

    }

    //登出
    public void GTImSdk_LogOut() {
        Log.i(TAG, "GTImSdk_LogOut");
        // logout returns synchronously, and its outcome goes to onGTImSdkLiveLoginOutResp as
        // result 0 or 1.
        boolean flag = GTImSdk.getInstance().logout();
        if (flag){
            SendMessageToUnity("onGTImSdkLiveLoginOutResp", "{\"result\":0,\"msg\":\"登出成功\"}");
        }else{
            SendMessageToUnity("onGTImSdkLiveLoginOutResp", "{\"result\":1,\"msg\":\"登出失败\"}");
        }
    }

    //设置录音参数
    public void GTImSdk_setRecordMaxDuration(int times, boolean showVolumeState) {
        Log.i(TAG, "GTImSdk_setRecordMaxDuration:times=" + times + "openVolume" + showVolumeState);
        GTImSdk.getInstance().setRecordMaxDuration(times, showVolumeState);
    }

    //开始录音
    public void GTImSdk_startAudioRecord(String filePath, String reqOpts, int audioFlag) {
        Log.i(TAG, "GTImSdk_startAudioRecord: filePath =" + filePath + "ext=" + reqOpts + "speech=" + audioFlag);
        // audioFlag is narrowed to a byte, so values outside -128..127 wrap around: 256 becomes 0
        // and 200 becomes -56.
        GTImSdk.getInstance().startAudioRecord(filePath, reqOpts, (byte) audioFlag);
    }

    //录音权限判断
    public void GTImSdk_SetPermission() {
        // Runtime permission checks exist only from API 23 (M); on older versions nothing is
        // requested. The request uses code 1, and its answer goes to the current activity's
        // onRequestPermissionsResult, not to Unity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                UnityPlayer.currentActivity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        }
    }

    //停止录音
    public void GTImSdk_stopAudioRecord() {
        Log.i(TAG, "GTImSdk_stopAudioRecord");
        GTImSdk.getInstance().stopAudioRecord();
    }

    //播放录音
    public void GTImSdk_playAudio(String downLoadUrl, String fileName, String reqOpts) {
        Log.i(TAG, "GTImSdk_playAudio: url=" + downLoadUrl + "filePath=" + fileName + "ext=" + reqOpts);
        GTImSdk.getInstance().playAudio(downLoadUrl, fileName, reqOpts);
    }

    //停止播放录音
    public void GTImSdk_stopPlayAudio() {
        Log.i(TAG, "GTImSdk_stopPlayAudio: ");
        GTImSdk.getInstance().stopPlayAudio();
    }

    //设置语音识别语言翻译语言
    public void GTImSdk_setSpeech_language(int type, int outType) {
        Log.i(TAG, "setSpeech_language: type=" + type + "outType=" + outType);
        // Only success is reported to Unity; when setSpeech_language returns false, no callback is
        // sent at all.
        boolean b = GTImSdk.getInstance().setSpeech_language(type, outType);
        if (b){
            SendMessageToUnity("onGTImSdk_setSpeech_language", "{\"result\":0,\"msg\":\"设置语音识别语言成功\"}");
        }
    }

    //释放SDK
    public void GTImSdk_release() {
        Log.i(TAG, "GTImSdk_release");
        GTImSdk.getInstance().release();
    }

    //上传文件服务器
    public void GTImSdk_uploadFile(String fileName, String reqOpts) {
        Log.i(TAG, "GTImSdk_uploadFile: picPath=" + fileName + "fileId=" + reqOpts);
        GTImSdk.getInstance().uploadFile(fileName, reqOpts);
    }

    //下载文件
    public void GTImSdk_downloadFileReq(String url, String filePath, String reqOpts) {
        Log.i(TAG, "GTImSdk_downloadFileReq:url=" + url + "filePath" + filePath + "fileId" + reqOpts);
        GTImSdk.getInstance().downloadFileReq(url, filePath, reqOpts);
    }


    @Override
    public void handleMessageEvent(MessageEvent messageEvent) {
        // Each case casts the result body to one model type and forwards its Gson JSON to one
        // Unity method; codes with no case are ignored. A body of a different type would throw
        // ClassCastException at the cast.
        switch (messageEvent.getbCode()) {
            case 69635:
                ImThirdLoginResp imThirdLoginResp = (ImThirdLoginResp) messageEvent.getMessage().getResultBody();
                // The renames are plain substring replacements over the whole JSON, keys and
                // values alike. {"describe":"ok","openId":"u1"} becomes
                // {"msg":"ok","userId":"u1"}, and a value that contains "describe" would be
                // altered too.
                SendMessageToUnity("onGTImSdkLiveLoginResp", new Gson().toJson(imThirdLoginResp).replace("describe","msg").replace("openId","userId"));
                break;
            case 69651:
                // The reconnect notice is forwarded only when the result code is 0; any other code
                // is dropped without a callback.
                if (messageEvent.getMessage().getResultCode() == 0) {
                    ReconnectNotify reconnectNotify = (ReconnectNotify) messageEvent.getMessage().getResultBody();
                    SendMessageToUnity("onGTImSdkLiveReconnectNotify", new Gson().toJson(reconnectNotify));
                }
                break;
            case 102402:
                ImAudioRecordResp imAudioRecordResp = (ImAudioRecordResp) messageEvent.getMessage().getResultBody();
                SendMessageToUnity("onGTImSdkLiveImAudioRecordResp", new Gson().toJson(imAudioRecordResp));
                break;
            case 102417:
                ImUploadFileResp imUploadFileResp = (ImUploadFileResp) messageEvent.getMessage().getResultBody();
                // Lower-cases the two keys for Unity, so "fileUrl":"x" becomes "fileurl":"x". As
                // in the login case, this rewrites any matching text, not only keys.
                SendMessageToUnity("onGTImSdkLiveImUploadFileResp",new Gson().toJson(imUploadFileResp).replace("fileUrl","fileurl").replace("fileId","fileid"));
                break;
            case 102404:
                ImAudioPlayResp imAudioPlayResp = (ImAudioPlayResp) messageEvent.getMessage().getResultBody();
                SendMessageToUnity("onGTImSdkLiveImAudioPlayResp", new Gson().toJson(imAudioPlayResp));
                break;
            case 102409:
                ImAudioRecognizeResp imAudioRecognizeResp = (ImAudioRecognizeResp) messageEvent.getMessage().getResultBody();
                SendMessageToUnity("onGTImSdkLiveImAudioRecognizeResp", new Gson().toJson(imAudioRecognizeResp));
                break;
            case 102421:
                RecordVolumeNotify recordVolumeNotify = (RecordVolumeNotify) messageEvent.getMessage().getResultBody();
                SendMessageToUnity("onGTImSdkLiveRecordVolumeNotify", new Gson().toJson(recordVolumeNotify));
                break;
            case 102419:
                DownloadFileResp downloadFileResp = (DownloadFileResp) messageEvent.getMessage().getResultBody();
                SendMessageToUnity("onGTImSdkLiveDownloadFileResp", new Gson().toJson(downloadFileResp));
                break;
        }

    }

    /**
     * UnitySendMessage calls the named method on the GameObject stored in observer and passes
     * content as its single string argument.
     */
    private void SendMessageToUnity(String method, String content) {
        UnityPlayer.UnitySendMessage(observer, method, content);
    }


}
