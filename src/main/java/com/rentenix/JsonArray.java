package com.rentenix;

import org.json.JSONArray;

/**
 * A JSONArray under the framework's name; MyService only holds one.
 */
public class JsonArray extends JSONArray {
}
