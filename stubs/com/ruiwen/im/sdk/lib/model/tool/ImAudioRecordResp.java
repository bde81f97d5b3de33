// Stand-in for the voice IM SDK: the answer to a recording.
package com.ruiwen.im.sdk.lib.model.tool;

public class ImAudioRecordResp {
    public int result;
    public String msg;
    public String path;
    public int time;
    public String ext;
}
