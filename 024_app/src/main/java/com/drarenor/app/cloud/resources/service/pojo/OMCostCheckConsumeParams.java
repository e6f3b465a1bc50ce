/*
 * Carries one queued cost check: its row id, check type code, and the year and month checked. The
 * nested CheckType maps the code to the name of the bean that runs it. Because callSuper is false,
 * equals and hashCode cover only these four fields and not the inherited cloud and area.
 */
package com.drarenor.app.cloud.resources.service.pojo;

import com.drarenor.app.container.exceptions.DWRuntimeException;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 費用檢核消費參數: one queued check of a year-month, by the id of its crusc_om_cost_check row.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class OMCostCheckConsumeParams extends CloudAreaQueryParams {
    private Long id;
    private Integer checkType;
    private Integer year;
    private Integer month;

    /**
     * 檢核類型 and the bean that runs it.
     */
    public enum CheckType {
        BELONG(1, "OMCostBelongCheck"),
        OMISSION(2, "OMCostOmissionCheck"),
        SUBSCRIBE(3, "OMCostSubscribeCheck");

        private final int type;
        private final String service;

        CheckType(int type, String service) {
            this.type = type;
            this.service = service;
        }

        public int getType() {
            return type;
        }

        public String getService() {
            return service;
        }

        /**
         * Scans values() linearly. A null or unknown code, such as 4, throws DWRuntimeException
         * instead of returning null, so callers never receive a null CheckType.
         */
        public static CheckType getByType(Integer type) {
            for (CheckType checkType : values()) {
                // The null test comes first because checkType.type == type unboxes the Integer,
                // and a null would throw NullPointerException.
                if (type != null && checkType.type == type) {
                    return checkType;
                }
            }
            throw new DWRuntimeException(String.format("Check type=%s is not one of 1 (belong), 2 (omission), 3 (subscribe)", type));
        }
    }
}
