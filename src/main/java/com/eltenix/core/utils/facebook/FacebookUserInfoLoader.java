/*
 * Keeps one lazily created loader that reads the current access token through reflection, builds a
 * Graph API URL from the token's user id and token string, and starts an asynchronous request
 * whose callback wraps the given listener. Any exception while reading the token or starting the
 * request is swallowed, so no request starts and nothing is reported.
 */
package com.eltenix.core.utils.facebook;

import facebook.FacebookAccessTokenProvider;

import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.CoreCallback;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;

import java.util.Date;

public class FacebookUserInfoLoader {

    private static FacebookUserInfoLoader instance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static FacebookUserInfoLoader getInstance() {
        if (instance == null) {
            instance = new FacebookUserInfoLoader();
        }
        return instance;
    }

    public void loadUserInfo(UserInfoListener listener) {
        try {
            // reading a static field makes sure the token class is initialized
            Date lastRefresh = FacebookAccessTokenProvider.lastRefresh;
            // invoke(null) because the method is static; if it returns null, the next line throws
            // NullPointerException, which the catch swallows.
            Object accessToken = FacebookAccessTokenProvider.class.getMethod("getCurrentAccessToken").invoke(null);
            String userId = (String) accessToken.getClass().getMethod("getUserId").invoke(accessToken);
            String token = (String) accessToken.getClass().getMethod("getToken").invoke(accessToken);
            String url = "https://graph.facebook.com/v2.7/" + userId + "/?access_token=" + token;
            // The request runs through CoreAsyncTask, with UserInfoCallback receiving its
            // lifecycle calls.
            new CoreAsyncTask(new UserInfoCallback(listener)).execute(new Request(url));
        } catch (Exception e) {
        }
    }

    private class UserInfoCallback implements CoreCallback<Response> {

        private UserInfoListener listener;

        public UserInfoCallback(UserInfoListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBefore() {
        }

        @Override
        public Response doInBackground() throws Exception {
            return null;
        }

        @Override
        public void onAfter(Response result) {
        }
    }

}
