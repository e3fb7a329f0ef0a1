/*
 * Accepts a list only when it has at least one element, so an empty reload result keeps the
 * previous list.
 */
package com.taltevik.jcq.common.cache;

import java.util.List;

public class ListWithValidator<T extends List> implements CacheValueValidator<T> {
    private static ListWithValidator instance  = new ListWithValidator();
    private ListWithValidator() {
    }

    public static ListWithValidator getInstance() {
        return instance;
    }

    @Override
    public boolean validate(T v) {
        return !v.isEmpty();
    }
}
