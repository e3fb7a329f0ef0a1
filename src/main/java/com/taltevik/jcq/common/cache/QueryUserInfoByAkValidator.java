/*
 * Accepts a user record for caching unless it is null or carries an access key and nothing else.
 * Every other combination passes, even a record with all four fields empty, because rejection
 * needs a non-empty access key.
 */
package com.taltevik.jcq.common.cache;

import com.taltevik.jcq.common.user.UserInfo;
import com.taltevik.jcq.common.utils.StringUtils;

public class QueryUserInfoByAkValidator implements CacheValueValidator<UserInfo> {
    private static QueryUserInfoByAkValidator instance = new QueryUserInfoByAkValidator();
    private QueryUserInfoByAkValidator(){}
    @Override
    public boolean validate(UserInfo userInfo) {
        if(userInfo == null){
            return false;
        }

        // only the access key set: a mock placeholder, not a real user
        if(!StringUtils.isEmpty(userInfo.getAccessKey()) &&  StringUtils.isEmpty(userInfo.getSecretKey())
                && StringUtils.isEmpty(userInfo.getUserId()) && StringUtils.isEmpty(userInfo.getUserPin())){
            return false;
        }

        return true;
    }

    public static QueryUserInfoByAkValidator getInstance(){
        return instance;
    }

    /**
     * Builds a record from the key alone, passing it as the first of four constructor arguments
     * and leaving the other three null.
     */
    public static UserInfo mockUserInfo(String accessKey) {
        return new UserInfo(accessKey, null, null, null);
    }
}
