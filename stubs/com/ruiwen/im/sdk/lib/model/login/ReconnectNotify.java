// Stand-in for the voice IM SDK: the notice that the connection came back.
package com.ruiwen.im.sdk.lib.model.login;

public class ReconnectNotify {
    public String openId;
}
