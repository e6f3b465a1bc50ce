/*
 * Holds one mock call as an input map of named parameters and an output value, and renders both as
 * a single readable string.
 */
package com.drarenor.app.container.local.mock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DWMockData
{
    private Map<String, Object> input;
    private Object output;

    public DWMockData(Map<String, Object> input, Object output)
    {
        // A null input becomes an immutable empty map, so getInput and toString never meet null.
        if (input == null)
        {
            this.input = Collections.emptyMap();
        }
        else
        {
            this.input = input;
        }

        this.output = output;
    }

    public Map<String, Object> getInput()
    {
        return this.input;
    }

    public Object getOutput()
    {
        return this.output;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append("input=(");

        List<String> values = new ArrayList<>();
        for (Map.Entry<String, Object> item : this.input.entrySet())
        {
            String parameterName = item.getKey();
            // Null values print as "null" instead of throwing on toString.
            String parameterValue = (item.getValue() == null) ? "null" : item.getValue().toString();

            // A missing or empty parameter name shows as "?".
            if (parameterName == null || parameterName.isEmpty())
            {
                parameterName = "?";
            }

            values.add(parameterName + "=" + parameterValue);
        }
        // Entries follow the map's own iteration order, so input {a=1, b=null} with output 5 gives
        // "input=(a=1, b=null), output=5".
        result.append(String.join(", ", values));

        result.append("), ");

        result.append("output=").append((this.output == null) ? "null" : this.output.toString());

        return result.toString();
    }
}
