/* Stand-in for the JSON library's object type: an insertion-ordered map written out by json-smart. */
package lib.json.model;

import java.util.LinkedHashMap;

public class JsonObject extends LinkedHashMap<String, Object> {

    public String toJsonString() {
        return net.minidev.json.JSONObject.toJSONString(this);
    }
}
