/* Stand-in for the JSON library's helpers: hands on to nimbus-jose-jwt's JSONObjectUtils. */
package lib.json.util;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import lib.json.model.JsonObject;

public class JsonUtils {

    public static JsonObject parse(String s) throws ParseException {
        JsonObject o = new JsonObject();
        o.putAll(JSONObjectUtils.parse(s));
        return o;
    }

    public static String getString(Map<String, Object> o, String key) throws ParseException {
        return JSONObjectUtils.getString(o, key);
    }

    public static List<String> getStringList(Map<String, Object> o, String key) throws ParseException {
        return JSONObjectUtils.getStringList(o, key);
    }

    public static long getLong(Map<String, Object> o, String key) throws ParseException {
        return JSONObjectUtils.getLong(o, key);
    }
}
