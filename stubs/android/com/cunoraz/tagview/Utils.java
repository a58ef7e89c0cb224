// Stand-in for TagView's Utils (com.github.Cutta:TagView, JitPack only).
package com.cunoraz.tagview;

import android.content.Context;

public class Utils {

    public static int dipToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
