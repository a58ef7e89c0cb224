// Stand-in for the pin SDK's PDKClient (not served): the pin app is never installed here, so
// login refuses and nothing is ever posted.
package com.obtatia.android.pdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class PDKClient {

    private static PDKClient instance;

    private final String appId;

    private PDKClient(String appId) {
        this.appId = appId;
    }

    public static PDKClient configureInstance(Context context, String appId) {
        instance = new PDKClient(appId);
        return instance;
    }

    public static PDKClient getInstance() {
        if (instance == null) {
            instance = new PDKClient(null);
        }
        return instance;
    }

    public void onConnect(Context context) {
    }

    public void login(Activity activity, List<String> permissions, PDKCallback callback) {
        callback.onFailure(new PDKException("Pinterest login is not available (app id " + appId + ")"));
    }

    public void onOauthResponse(int requestCode, int resultCode, Intent data) {
    }

    // login never succeeds, so every call needing a session is refused
    public void getMyBoards(String fields, PDKCallback callback) {
        callback.onFailure(new PDKException("Not logged in to Pinterest"));
    }

    public void createPin(String note, String boardId, String imageUrl, String link, PDKCallback callback) {
        callback.onFailure(new PDKException("Not logged in to Pinterest"));
    }
}
