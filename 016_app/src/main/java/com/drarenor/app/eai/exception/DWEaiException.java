/*
 * Checked exception carrying an EAI error: a code defaulting to "-1", an SQL code, description,
 * parameters, message, remote stack trace text and an error list. Its own message field replaces
 * Throwable's for getMessage, and setMessage writes both so they agree. Getters taking a default
 * value return that default while the matching field is still null.
 */
package com.drarenor.app.eai.exception;

import com.drarenor.app.container.exceptions.DWException;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * EAI 異常資料傳遞物件<br/>
 */
public class DWEaiException extends DWException {

    /**
     * @see serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * DAP日誌物件<br/>
     */
    private static Log log = LogFactory.getLog(DWEaiException.class);

    /**
     * Stays "-1" after the no-argument constructor until setCode is called.
     */
    private String code = "-1";

    private String sqlCode = "";

    private String description = null;

    private Map<String, Object> parameter = new HashMap<>();

    private String message = null;

    private String stacktrace = null;

    /**
     * Left null until set; getErrorList hides this behind an empty list.
     */
    private List<Object> errorList;

    public DWEaiException() {}

    /**
     * Two strings resolve to DWException(String message), so the message is stored unformatted,
     * both in Throwable and in this class's field.
     */
    public DWEaiException(String code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public void setErrorList(List<Object> errorList) {
        this.errorList = errorList;
    }

    public List<Object> getErrorList() {
        // The empty list is immutable, so callers that need to add entries must supply their own
        // list through setErrorList.
        if (errorList == null)
            return Collections.emptyList();
        else
            return errorList;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSqlCode() {
        return sqlCode;
    }

    public void setSqlCode(String sqlCode) {
        this.sqlCode = sqlCode;
    }

    public String getDescription(String defaultValue) {
        if (this.description == null) {
            return defaultValue;
        } else {
            return this.description;
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public String getMessage(String defaultValue) {
        if (this.message == null) {
            return defaultValue;
        } else {
            return this.message;
        }
    }

    public void setMessage(String message) {
        try {
            Class<Throwable> throwableClazz = Throwable.class;

            // Looks up the private field in which Throwable keeps its message, so that stored text
            // matches the new message as well.
            Field detailMessageField = throwableClazz.getDeclaredField("detailMessage");
            // On newer JDKs this may throw InaccessibleObjectException, which the catch below
            // handles as a RuntimeException.
            detailMessageField.setAccessible(true);
            detailMessageField.set(this, message);
        } catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
            // If reflection fails, only this class's own field is updated, which getMessage()
            // returns.
            log.error("error on setMessage", e);
        }
        this.message = message;
    }

    public String getStacktrace(String defaultValue) {
        if (this.stacktrace == null) {
            return defaultValue;
        } else {
            return this.stacktrace;
        }
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }

}
