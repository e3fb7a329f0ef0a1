/*
 * Accepts a store group record only when it is non-null and has both a non-empty group id and a
 * non-empty address.
 */
package com.taltevik.jcq.common.cache;

import com.taltevik.jcq.common.store.StoreGroupInfo;
import com.taltevik.jcq.common.utils.StringUtils;

public class StoreGroupInfoValidator implements CacheValueValidator<StoreGroupInfo> {
    private static final StoreGroupInfoValidator instance = new StoreGroupInfoValidator();

    private StoreGroupInfoValidator() {

    }

    public static StoreGroupInfoValidator getInstance() {
        return instance;
    }

    @Override
    public boolean validate(StoreGroupInfo info) {
        if (info == null) {
            return false;
        }

        // getAddress must not return null: isEmpty is called on it directly, so a null address
        // throws NullPointerException instead of returning false.
        if (StringUtils.isEmpty(info.getStoreGroupId())
                || info.getAddress().isEmpty()) {
            return false;
        }

        return true;
    }
}
