// Stand-in for the pin SDK's PDKBoard (not served): a board's id and name.
package com.obtatia.android.pdk;

public class PDKBoard {

    private final String uid;
    private final String name;

    public PDKBoard(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }
}
