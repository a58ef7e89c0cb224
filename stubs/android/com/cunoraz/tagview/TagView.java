// Stand-in for TagView (com.github.Cutta:TagView, JitPack only, built on the old support
// library): a row of chips; tapping a chip reports a click, its "x" reports a delete.
package com.cunoraz.tagview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds every chip as one horizontal LinearLayout row on each addTags or remove, and does not
 * wrap onto further lines as the library's TagView does; the listeners get the position a chip had
 * when it was last drawn, and only a tag with isDeletable gets the × that reports a delete.
 */
public class TagView extends LinearLayout {

    public interface OnTagClickListener {
        void onTagClick(Tag tag, int position);
    }

    public interface OnTagDeleteListener {
        void onTagDeleted(TagView view, Tag tag, int position);
    }

    private final List<Tag> tags = new ArrayList<Tag>();
    private OnTagClickListener clickListener;
    private OnTagDeleteListener deleteListener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        clickListener = listener;
    }

    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        deleteListener = listener;
    }

    public void addTags(List<Tag> list) {
        tags.addAll(list);
        drawTags();
    }

    public void remove(int position) {
        if (position >= 0 && position < tags.size()) {
            tags.remove(position);
            drawTags();
        }
    }

    private void drawTags() {
        removeAllViews();
        int pad = Utils.dipToPx(getContext(), 6);
        for (int i = 0; i < tags.size(); i++) {
            final Tag tag = tags.get(i);
            final int position = i;
            LinearLayout chip = new LinearLayout(getContext());
            chip.setBackgroundColor(tag.layoutColor);
            chip.setPadding(pad, pad / 2, pad, pad / 2);
            TextView label = new TextView(getContext());
            label.setText(tag.text);
            label.setTextColor(tag.tagTextColor);
            if (tag.tagTextSize > 0) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
            }
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onTagClick(tag, position);
                    }
                }
            });
            chip.addView(label);
            if (tag.isDeletable) {
                TextView delete = new TextView(getContext());
                delete.setText("  \u00d7");
                delete.setTextColor(tag.tagTextColor);
                delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize > 0 ? tag.tagTextSize : 14);
                delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteListener != null) {
                            deleteListener.onTagDeleted(TagView.this, tag, position);
                        }
                    }
                });
                chip.addView(delete);
            }
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
            addView(chip, params);
        }
    }
}
