// Stand-in for the voice IM SDK: the answer to playing a recording.
package com.ruiwen.im.sdk.lib.model.tool;

public class ImAudioPlayResp {
    public int result;
    public String msg;
    public String path;
    public String ext;
}
