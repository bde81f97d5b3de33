// Stand-in for the voice IM SDK: the answer to a login.
package com.ruiwen.im.sdk.lib.model.login;

import java.util.ArrayList;

public class ImThirdLoginResp {
    public int result;
    public String describe;
    public String openId;
    public String nickname;
    public ArrayList<String> channels;
}
