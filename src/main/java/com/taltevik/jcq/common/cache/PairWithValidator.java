/*
 * Accepts a Pair only when both of its halves are non-null; a pair with one null side, such as
 * (key, null), is rejected.
 */
package com.taltevik.jcq.common.cache;

import com.taltevik.jcq.common.Pair;

public class PairWithValidator<K, V> implements CacheValueValidator<Pair<K, V>> {
    private static final PairWithValidator instance = new PairWithValidator();

    private PairWithValidator() {

    }

    public static PairWithValidator getInstance() {
        return instance;
    }

    @Override
    public boolean validate(Pair<K, V> KVPair) {
        return KVPair.getObject1() != null && KVPair.getObject2() != null;
    }
}
