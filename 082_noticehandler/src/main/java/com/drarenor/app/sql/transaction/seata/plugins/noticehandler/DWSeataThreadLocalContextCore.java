/*
 * Stores Seata's per-thread context in a map and mirrors each binding of TX_XID into
 * DWSeataGlobalTransactionHolder. Binding TX_BRANCH_TYPE updates the held entry, and removing
 * TX_XID drops it, so the holder tracks transactions currently bound on some thread. The order
 * Integer.MAX_VALUE lets Seata's loader prefer it over other ContextCore providers.
 */
package com.drarenor.app.sql.transaction.seata.plugins.noticehandler;

import io.seata.common.loader.LoadLevel;
import io.seata.core.context.ContextCore;
import io.seata.core.model.BranchType;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.util.StringUtils;

import static java.util.Objects.isNull;

/**
 * @Description: do instead of ThreadLocalContextCore
 */
@LoadLevel(name = "DWSeataThreadLocalContextCore", order = Integer.MAX_VALUE)
public class DWSeataThreadLocalContextCore implements ContextCore {

    /**
     * Each thread gets its own map on first access.
     */
    private ThreadLocal<Map<String, Object>> threadLocal = ThreadLocal.withInitial(HashMap::new);

    /**
     * Every key is stored in the thread's map, even a blank key or null value; only a non-blank
     * key with a non-null value is mirrored into the holder.
     */
    @Nullable
    @Override
    public Object put(String key, Object value) {
        Map<String, Object> context = threadLocal.get();
        if (StringUtils.hasText(key) && !isNull(value)) {
            // putIfAbsent keeps the first entry, with its begin time, if the same xid is bound
            // again.
            if ("TX_XID".equals(key)) {
                String xid = value.toString();
                GlobalTransactionEntity entity = new GlobalTransactionEntity();
                entity.setXid(xid);
                entity.setBeginTime(new Timestamp(System.currentTimeMillis()));
                DWSeataGlobalTransactionHolder.getInstance().putIfAbsent(xid, entity);
            } else if ("TX_BRANCH_TYPE".equals(key)) {
                // The branch type is recorded only after TX_XID was put on this thread and its
                // entry is still held. BranchType.AT maps to "AT" and any other type maps to "XA".
                Object xidObj = context.get("TX_XID");
                if (!isNull(xidObj)) {
                    GlobalTransactionEntity entity = DWSeataGlobalTransactionHolder.getInstance().get(xidObj.toString());
                    if (!isNull(entity)) {
                        entity.setBranchType(value == BranchType.AT ? "AT" : "XA");
                    }
                }
            }
        }
        return context.put(key, value);
    }

    @Nullable
    @Override
    public Object get(String key) {
        return threadLocal.get().get(key);
    }

    /**
     * Unbinding TX_XID drops the transaction from the holder, so destroy saves only xids still
     * bound at shutdown.
     */
    @Nullable
    @Override
    public Object remove(String key) {
        Map<String, Object> context = threadLocal.get();
        if (StringUtils.hasText(key) && "TX_XID".equals(key)) {
            // the holder is keyed by the xid value, not by the context key
            Object xidObj = context.get(key);
            if (!isNull(xidObj)) {
                DWSeataGlobalTransactionHolder.getInstance().remove(xidObj.toString());
            }
        }
        return context.remove(key);
    }

    /**
     * Returns the live per-thread map, not a copy.
     */
    @Override
    public Map<String, Object> entries() {
        return threadLocal.get();
    }
}
