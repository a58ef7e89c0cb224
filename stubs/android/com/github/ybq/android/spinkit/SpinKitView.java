// Stand-in for Android-SpinKit's SpinKitView (served only from JitPack): a plain indeterminate
// ProgressBar, which is all the app does with it (show and hide the loader).
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
