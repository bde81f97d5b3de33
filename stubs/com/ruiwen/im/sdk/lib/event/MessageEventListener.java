// Stand-in for the voice IM SDK: what listens to its events.
package com.ruiwen.im.sdk.lib.event;

public interface MessageEventListener {
    void handleMessageEvent(MessageEvent messageEvent);
}
