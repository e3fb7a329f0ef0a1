package com.taltevik.jcq.protocol;

import com.taltevik.jcq.common.utils.StringBuilderWrapper;
import com.taltevik.jcq.common.utils.ThreadLocalStringBuilderUtils;

import java.util.List;

/**
 * Log forms of message lists.
 */
public class ToStringHelper {

    private ToStringHelper() {
    }

    /**
     * Only the message ids, e.g. "[id1,id2]"; null gives "null".
     */
    public static String simpleMessagesToString(List<Message> messages) {
        if (messages == null) {
            return "null";
        }
        StringBuilder stringBuilder = new StringBuilder("[");
        for (int i = 0; i < messages.size(); i++) {
            stringBuilder.append(i > 0 ? "," : "").append(messages.get(i).getMessageId());
        }
        return stringBuilder.append(']').toString();
    }

    /**
     * Appends every message to the calling thread's builder and returns it.
     */
    public static StringBuilderWrapper messagesToBuilderWrapper(List<Message> messages) {
        StringBuilderWrapper stringBuilderWrapper = ThreadLocalStringBuilderUtils.append("[");
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                stringBuilderWrapper.append(i > 0 ? "," : "").append(messages.get(i).toString());
            }
        }
        return stringBuilderWrapper.append("]");
    }
}
