/*
 * Abstract checked exception whose subclasses return an entity typed by the caller.
 */
package com.drarenor.app.container.exceptions;

import java.lang.reflect.Type;

public abstract class DWInvocationException extends Exception {

    public abstract <T> T getEntity(final Class<T> clazz);

    /**
     * Type, unlike Class, can also describe parameterized generic types.
     */
    public abstract <T> T getEntity(Type type);

}
