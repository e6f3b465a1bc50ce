/*
 * Stand-in for the io.xjar library (encrypted jar class loading; no registry serves it): the names
 * of the index that lists a jar's encrypted entries.
 */
package io.xjar;

public interface XConstants {
    String XJAR_INF_DIR = "XJAR-INF/";
    String XJAR_INF_IDX = "INDEXES.IDX";
}
