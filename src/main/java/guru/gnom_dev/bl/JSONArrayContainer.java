/*
 * Holds a JSONArray and an int maxId, both set once in the constructor and read back through
 * getters that return them as passed.
 */
package guru.gnom_dev.bl;

import org.json.JSONArray;

public class JSONArrayContainer {
    private JSONArray _list;
    private int _maxId;

    public JSONArrayContainer(JSONArray list, int maxId) {
        _list = list;
        _maxId = maxId;
    }

    public JSONArray get_list() {
        return _list;
    }

    public int get_maxId() {
        return _maxId;
    }
}
