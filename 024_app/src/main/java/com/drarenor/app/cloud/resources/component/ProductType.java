package com.drarenor.app.cloud.resources.component;

import lombok.Data;

/**
 * 产品类型 of an app, as GMC lists it (productCode, productName).
 */
@Data
public class ProductType {
    private final String code;
    private final String name;

    /**
     * Takes Objects so raw map values fit; null stays null, anything else becomes text.
     */
    public ProductType(Object code, Object name) {
        this.code = code == null ? null : code.toString();
        this.name = name == null ? null : name.toString();
    }
}
