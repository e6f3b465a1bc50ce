/*
 * Keeps one process-wide map from transaction xid to GlobalTransactionEntity, reached through the
 * lazily created singleton from getInstance. DWSeataThreadLocalContextCore adds an entry when an
 * xid is bound to a thread and drops it when the xid is unbound. DWSeataNoticeHandler.destroy
 * reads a snapshot of whatever is still held.
 */
package com.drarenor.app.sql.transaction.seata.plugins.noticehandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DWSeataGlobalTransactionHolder {

    private DWSeataGlobalTransactionHolder() {
    }

    /**
     * Static, so every instance and every thread shares the same entries; the concurrent map lets
     * request threads add and remove without extra locking.
     */
    private static final ConcurrentMap<String, GlobalTransactionEntity> globalTransactionMap = new ConcurrentHashMap<>();

    private static class DWSeataGlobalTransactionContextInner {
        private static final DWSeataGlobalTransactionHolder INSTANCE = new DWSeataGlobalTransactionHolder();
    }

    public static DWSeataGlobalTransactionHolder getInstance() {
        return DWSeataGlobalTransactionContextInner.INSTANCE;
    }

    public GlobalTransactionEntity putIfAbsent(String xid, GlobalTransactionEntity globalTransactionEntity) {
        return globalTransactionMap.putIfAbsent(xid, globalTransactionEntity);
    }

    public GlobalTransactionEntity get(String xid) {
        return globalTransactionMap.get(xid);
    }

    public GlobalTransactionEntity remove(String xid) {
        return globalTransactionMap.remove(xid);
    }

    /**
     * Copies the values into a new list, so callers iterate over a snapshot that later puts and
     * removes do not change.
     */
    public List<GlobalTransactionEntity> getAll() {
        return new ArrayList<>(globalTransactionMap.values());
    }
}
