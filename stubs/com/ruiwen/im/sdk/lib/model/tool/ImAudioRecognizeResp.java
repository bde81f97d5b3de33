// Stand-in for the voice IM SDK: the answer to speech recognition.
package com.ruiwen.im.sdk.lib.model.tool;

public class ImAudioRecognizeResp {
    public int result;
    public String msg;
    public String text;
    public String ext;
}
