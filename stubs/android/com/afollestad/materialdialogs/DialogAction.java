// Stand-in for material-dialogs' DialogAction (the served 0.9.6.0 is built on the old support
// library and can't live beside AndroidX).
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
