package com.drarenor.app.data;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Gson form of DWDataSet, as services take and answer it: its source map, one member a table
 * holding the rows (each with its "$state" and its linked child rows under the child table's
 * name), e.g. {"master":[{"id":1,"$state":"C","detail":[{"no":1,"$state":"C"}]}],"detail":[]}: a child
 * table also stands as a member of its own, holding its rows that have no parent row.
 */
public class DWDataSetSerializer implements JsonSerializer<DWDataSet>, JsonDeserializer<DWDataSet> {

    public DWDataSetSerializer() {
        // Creating an instance is what registers it, so DWGsonProvider uses it for DWDataSet only
        // after construction.
        DWGsonProvider.registerTypeAdapter(DWDataSet.class, this);
    }

    @Override
    public JsonElement serialize(DWDataSet src, Type typeOfSrc, JsonSerializationContext context) {
        Map<String, Object> sourceMap = src.getSourceMap();
        // A data set without a source map serializes as {}.
        return context.serialize(sourceMap == null ? Collections.emptyMap() : sourceMap);
    }

    @Override
    public DWDataSet deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Every member must be an array of objects; any other shape fails in Gson.
        Map<String, List<Map<String, Object>>> tables = context.deserialize(json,
                new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
        DWDataSet dataSet = new DWDataSet();
        tables.forEach((name, rows) -> {
            // Rows go into an existing table of that name; otherwise a new table is created.
            DWDataTable table = dataSet.getTable(name, false);
            (table == null ? dataSet.newTable(name) : table).newRows(rows);
        });
        return dataSet;
    }
}
