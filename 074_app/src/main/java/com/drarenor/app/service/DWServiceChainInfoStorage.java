package com.drarenor.app.service;

/**
 * Where the service chain info of an outgoing call is put, by header name (e.g. its headers' put).
 */
@FunctionalInterface
public interface DWServiceChainInfoStorage {

    /**
     * Stores one chain info value under its header name for the outgoing call.
     */
    void save(String key, String value);
}
