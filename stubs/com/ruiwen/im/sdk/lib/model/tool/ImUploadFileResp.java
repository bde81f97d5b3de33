// Stand-in for the voice IM SDK: the answer to an upload.
package com.ruiwen.im.sdk.lib.model.tool;

public class ImUploadFileResp {
    public int result;
    public String msg;
    public String fileUrl;
    public String fileId;
    public String ext;
}
