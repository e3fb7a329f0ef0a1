/*
 * Accepts a map only when it holds at least one entry; a single raw-typed shared instance serves
 * every key and value type.
 */
package com.taltevik.jcq.common.cache;

import java.util.Map;

public class MapWithValidator<T extends Map> implements CacheValueValidator<T> {
    private static final MapWithValidator instance = new MapWithValidator();
    private MapWithValidator() {

    }
    public static MapWithValidator getInstance() {
        return instance;
    }

    @Override
    public boolean validate(T t) {
        return !t.isEmpty();
    }
}
