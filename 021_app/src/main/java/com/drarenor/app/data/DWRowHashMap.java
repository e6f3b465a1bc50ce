/*
 * A HashMap from String keys to Object values that adds no behavior.
 */
package com.drarenor.app.data;

import java.util.HashMap;

public class DWRowHashMap extends HashMap<String, Object> {
}
