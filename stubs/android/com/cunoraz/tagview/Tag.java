// Stand-in for TagView's Tag (com.github.Cutta:TagView, JitPack only): one chip's text and looks.
package com.cunoraz.tagview;

public class Tag {

    public String text;
    public int tagTextColor;
    public int layoutColor;
    public boolean isDeletable;
    public float tagTextSize;

    public Tag(String text) {
        this.text = text;
    }
}
