package com.taltevik.jcq.common.filter;

public interface MessageFilter {
    // String messageTags can be null, it means message has no tags.
    boolean fitFor(String messageTags);
}
