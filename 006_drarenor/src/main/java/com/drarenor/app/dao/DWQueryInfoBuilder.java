/*
 * Builds a DWQueryInfo whose condition matches one or more object ids. Each id is either a Map of
 * column to value, which becomes equality checks on its entries, or a plain value compared with
 * primaryKeyName. Several ids are grouped into one OR-joined sub-condition, so a row matching any
 * of them qualifies. setPrimaryKeyName must be called before create or buildInFixedCondition
 * whenever any id is not a Map.
 */
package com.drarenor.app.dao;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class DWQueryInfoBuilder {

    private String primaryKeyName;

    private List<Object> oids;

    /**
     * No primary key name can be set on this path, so it works only when every id is a Map; a
     * plain id throws IllegalArgumentException.
     */
    public static DWQueryInfo create(List<Object> oids) {
        DWQueryInfoBuilder builder = new DWQueryInfoBuilder();
        builder.setOids(oids);
        return builder.create();
    }

    /**
     * Writes into the query's fixed condition instead of a new query's condition; null or empty
     * oids add nothing.
     */
    public void buildInFixedCondition(DWQueryInfo queryInfo) {
        buildCondition(queryInfo.getFixedCondition(), oids);
    }

    public DWQueryInfo create() {
        DWQueryInfo queryInfo = new DWQueryInfo();

        // A null list yields a query with an empty condition, and an empty list ends the same way
        // inside buildCondition.
        if (oids == null) {
            return queryInfo;
        }

        //append oid
        buildCondition(queryInfo.getCondition(), oids);

        return queryInfo;
    }

    private void buildCondition(DWQueryCondition condition, List<Object> oids) {
        if (oids == null || oids.size() == 0) {
            return;
        }

        // One id is added without nesting; for example, ids 5 and 7 with primaryKeyName "id" give
        // OR(id = 5, id = 7).
        if (oids.size() == 1) {
            buildCondition(condition, oids.get(0));
        }else {
            DWQueryCondition oidsCondition = new DWQueryCondition().ORJoin();

            oids.stream().forEach(oid -> buildCondition(oidsCondition, oid));

            condition.addCondition(oidsCondition);
        }
    }

    private void buildCondition(DWQueryCondition condition, Object oid) {
        //oid, if Map, then joined by AND & JOIN
        if(oid instanceof Map){
            Map<?, ?> mapOid = (Map<?, ?>)oid;
            // A single-entry map is added directly, and a larger one becomes a nested condition
            // with the default join; keys are cast to String, so other key types throw
            // ClassCastException.
            if(mapOid.size() == 1){
                Map.Entry<?, ?> firstEntry= mapOid.entrySet().iterator().next();
                condition.addEqualInfo((String)firstEntry.getKey(), firstEntry.getValue());
            }else{
                DWQueryCondition singleOidCondition = new DWQueryCondition();
                for(Map.Entry<?, ?> item : mapOid.entrySet()){
                    singleOidCondition.addEqualInfo((String)item.getKey(), item.getValue());
                }
                condition.addCondition(singleOidCondition);
            }
        }else{
            //oid, if not Map, then primaryKeyName if can not null or empty
            if(primaryKeyName == null || primaryKeyName.isEmpty()){
                throw new IllegalArgumentException("oid is not Map, so primaryKeyName can not be null or empty!");
            }

            condition.addEqualInfo(primaryKeyName, oid);
        }
    }

    public DWQueryInfoBuilder setOid(Object oid) {
        // Arrays.asList wraps the one id in a fixed-size list.
        this.oids = Arrays.asList(oid);
        return this;
    }

    public DWQueryInfoBuilder setOids(List<Object> oids) {
        this.oids = oids;
        return this;
    }

    public DWQueryInfoBuilder setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
        return this;
    }

}
