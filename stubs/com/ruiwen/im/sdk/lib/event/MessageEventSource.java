// Stand-in for the voice IM SDK: hands each event to the listeners of its code.
package com.ruiwen.im.sdk.lib.event;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MessageEventSource {
    private static final MessageEventSource singleton = new MessageEventSource();
    private final Map<Integer, Set<MessageEventListener>> listeners = new HashMap<>();

    public static MessageEventSource getSingleton() {
        return singleton;
    }

    public void addLinstener(int bCode, MessageEventListener listener) {
        listeners.computeIfAbsent(bCode, code -> new LinkedHashSet<>()).add(listener);
    }

    public void postMessageEvent(MessageEvent event) {
        for (MessageEventListener listener : listeners.getOrDefault(event.getbCode(), Collections.emptySet())) {
            listener.handleMessageEvent(event);
        }
    }
}
