/*
 * Accepts a user record unless it is null or carries a user id and nothing else. A record with all
 * four fields empty still passes, because rejection needs a non-empty user id.
 */
package com.taltevik.jcq.common.cache;

import com.taltevik.jcq.common.user.UserInfo;
import com.taltevik.jcq.common.utils.StringUtils;

public class QueryUserInfoByUserId implements CacheValueValidator<UserInfo> {
    private static QueryUserInfoByUserId instance = new QueryUserInfoByUserId();
    private QueryUserInfoByUserId(){}
    @Override
    public boolean validate(UserInfo userInfo) {
        if(userInfo == null){
            return false;
        }

        // only the user id set: a mock placeholder, not a real user
        if(!StringUtils.isEmpty(userInfo.getUserId()) && StringUtils.isEmpty(userInfo.getSecretKey())
                && StringUtils.isEmpty(userInfo.getAccessKey()) && StringUtils.isEmpty(userInfo.getUserPin())) {
            return false;
        }

        return true;
    }

    public static QueryUserInfoByUserId getInstance(){
        return instance;
    }

    /**
     * Passes the id as the first of four constructor arguments and leaves the other three null.
     */
    public static UserInfo mockUserInfo(String userId) {
        return new UserInfo(userId, null, null, null);
    }
}
