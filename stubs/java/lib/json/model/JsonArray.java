/* Stand-in for the JSON library's array type: json-smart's JSONArray. */
package lib.json.model;

public class JsonArray extends net.minidev.json.JSONArray {
}
