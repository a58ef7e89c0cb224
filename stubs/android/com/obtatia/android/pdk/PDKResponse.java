// Stand-in for the pin SDK's PDKResponse (not served): the "data" of a JSON answer.
package com.obtatia.android.pdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PDKResponse {

    private final Object data;

    public PDKResponse(JSONObject json) {
        data = json == null ? null : json.opt("data");
    }

    public Object getData() {
        return data;
    }

    public List<PDKBoard> getBoardList() {
        List<PDKBoard> boards = new ArrayList<PDKBoard>();
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            for (int i = 0; i < array.length(); i++) {
                JSONObject board = array.optJSONObject(i);
                if (board != null) {
                    boards.add(new PDKBoard(board.optString("id", null), board.optString("name", null)));
                }
            }
        }
        return boards;
    }
}
