// Stand-in for the voice IM SDK: a volume notice while recording.
package com.ruiwen.im.sdk.lib.model.tool;

public class RecordVolumeNotify {
    public int volume;
    public String ext;
}
