/*
 * Builds one message fragment that names a table, the key values of its first detail row and the
 * distinct hint-field values of all its rows.
 */
package com.drarenor.app.dao.constraint;

import com.drarenor.app.data.DWDataRowCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class DWConstraintFormatter {
    protected static String format(String tableDisplayName, String hintField, Set<String> joinColumns, DWDataRowCollection primaryTableDetail) throws Exception {
        List<Object> pkList = new ArrayList<>();

        for (String pk : joinColumns) {
            // Key values come from the first row only, in the iteration order of joinColumns.
            pkList.add(primaryTableDetail.get(0).get(pk));
        }

        // Hint values are gathered into a Set, so duplicates collapse and their order is not
        // fixed; a hint value that is not a String throws ClassCastException.
        Set<String> hintFieldList = primaryTableDetail.stream()
                .map(item -> (String) item.get(hintField))
                .collect(Collectors.toSet());

        // For example "Order", [1] and {A, B} give "Order中 : PK[1] -> Hint_Field[A, B] ,".
        return String.format("%s中 : PK%s -> Hint_Field%s ,", tableDisplayName, pkList, hintFieldList);
    }
}
