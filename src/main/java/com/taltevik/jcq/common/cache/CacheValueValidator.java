/*
 * A yes-or-no check on a value; JCQCacheLoader uses it to accept or reject reloaded values.
 */
package com.taltevik.jcq.common.cache;

public interface CacheValueValidator<T> {
    boolean validate(T v);
}
