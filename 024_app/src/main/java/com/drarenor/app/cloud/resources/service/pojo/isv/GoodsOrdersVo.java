/*
 * A Lombok @Data bean for one goods order. It carries the goods and its pricing strategy, the
 * order's code, unit price and quantity, and the ordering tenant and user. It also holds the
 * target cloud, area and lease term. Bean validation rejects fields marked @NotNull only when they
 * are null, so empty strings still pass.
 */
package com.drarenor.app.cloud.resources.service.pojo.isv;

import java.math.BigDecimal;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Valid
@Data
public class GoodsOrdersVo {
    /*
        商品
     */
    @NotNull(message = "商品名称不能为空")
    private String goodsName;

    @NotNull(message = "商品Code不能为空")
    private String goodsCode;

    private String goodsSid;

    private Long strategySid;

    @NotNull(message = "商品方案Code不能为空")
    private String strategyCode;

    @NotNull(message = "商品方案名称不能为空")
    private String strategyName;

    /*
        订单
     */
    private Long orderSid;

    @NotNull(message = "订单code不能为空")
    private String orderCode;

    private String orderStatus;

    private String orderSource;

    /**
     * There is no range constraint, so a zero or negative unitPrice or quantity passes validation.
     */
    @NotNull(message = "单价不能为空")
    private BigDecimal unitPrice;

    @NotNull(message = "数量不能为空")
    private Integer quantity;

    /*
        租户
     */
    @NotNull(message = "租户ID不能为空")
    private String tenantId;

    private String tenantName;

    private Long tenantSid;

    private Integer teamType;

    private String userId;

    private String userName;

    private String createTime;

    /*
        云
     */
    @NotNull(message = "云不能为空")
    private String cloud;

    @NotNull(message = "区不能为空")
    private String area;

    @NotNull(message = "租期不能为空")
    private Integer lessTerm;

    /**
     * Both createTime and orderCreateTime are plain strings, and no date format is enforced on
     * them.
     */
    private String orderCreateTime;

}
