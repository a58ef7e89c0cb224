/*
 * A View that shows the appheader drawable as its background. It takes the full offered width and
 * a height that keeps the drawable's aspect ratio.
 */
package dk.gartania.madplan.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import dk.gartania.madplan.android.R;

public class AppHeader extends View {
    /**
     * Kept so onMeasure can read the drawable's intrinsic size.
     */
    private final Drawable headerDrawable;

    public AppHeader(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        headerDrawable = context.getResources().getDrawable(R.drawable.appheader);
        // setBackground exists only from API 16; older versions load the same resource by id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(headerDrawable);
        } else {
            setBackgroundResource(R.drawable.appheader);
        }
    }

    public AppHeader(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        headerDrawable = context.getResources().getDrawable(R.drawable.appheader);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(headerDrawable);
        } else {
            setBackgroundResource(R.drawable.appheader);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int intrinsicHeight = headerDrawable.getIntrinsicHeight();
        final int intrinsicWidth = headerDrawable.getIntrinsicWidth();
        // Multiplying before dividing keeps integer precision: a 720x180 drawable at width 1080
        // gives 1080*180/720 = 270. The height spec is ignored, and the drawable must report a
        // positive intrinsic width.
        final int height = width * intrinsicHeight / intrinsicWidth;
        setMeasuredDimension(width, height);
    }
}
