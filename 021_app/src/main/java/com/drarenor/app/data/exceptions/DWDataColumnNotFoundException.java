/*
 * Exception for a data column that cannot be found; the one-argument constructor builds its
 * message from the column name, while the no-argument form passes none to the superclass.
 */
package com.drarenor.app.data.exceptions;

public class DWDataColumnNotFoundException extends DWDataException {
    public DWDataColumnNotFoundException() {
        super();
    } // DWDataColumnNotFoundException()

    public DWDataColumnNotFoundException(String columnName) {
        super(createMessage(columnName));
    } // DWDataColumnNotFoundException(String)

    /**
     * Static so it can run inside the super(...) call; for example "id" yields "Can't find this
     * column(id)!", and null prints as "null".
     */
    private static String createMessage(String columnName) {
        String errorMessage = null;

        errorMessage = String.format("Can't find this column(%s)!", columnName);

        return errorMessage;
    } // createMessage(String)
} // DWDataColumnNotFoundException
