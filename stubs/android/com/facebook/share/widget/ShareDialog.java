// Stand-in for the Facebook SDK's ShareDialog (the SDK is not served beside AndroidX): with no
// Facebook client here, the link is handed to Android's share chooser instead; no result comes
// back to the registered callback.
package com.facebook.share.widget;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private final Fragment fragment;

    public ShareDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        intent.putExtra(Intent.EXTRA_TEXT, content.getContentDescription() + "\n" + content.getContentUrl());
        fragment.startActivity(Intent.createChooser(intent, content.getContentTitle()));
    }
}
