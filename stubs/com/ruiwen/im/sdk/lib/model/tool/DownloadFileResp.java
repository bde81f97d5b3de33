// Stand-in for the voice IM SDK: the answer to a download.
package com.ruiwen.im.sdk.lib.model.tool;

public class DownloadFileResp {
    public int result;
    public String msg;
    public String path;
    public String ext;
}
