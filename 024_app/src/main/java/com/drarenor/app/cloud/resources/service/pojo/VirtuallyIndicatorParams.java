package com.drarenor.app.cloud.resources.service.pojo;

import java.math.BigDecimal;
import java.util.List;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;

/**
 * 虚拟用量项目参数物件
 *
 */
@Data
@Valid
public class VirtuallyIndicatorParams {
	/**
	 * 结算年
	 */
	@NotNull
	private Integer year;

	/**
	 * 结算月
	 */
	@NotNull
	private Integer month;

	/**
	 * ISV编号
	 */
	@NotNull
	private String isv;

	/**
	 * 来源应用Id
	 */
	@NotNull
	private String sourceAppId;

	/**
	 * 计费项目Id
	 */
	@NotNull
	private String indicatorId;

	/**
	 * 计费单位
	 */
	@NotNull
	private String chargeUnit;

	/**
	 * 用量单位
	 */
	@NotNull
	private String usageAmountUnit;

	/**
	 * 大云
	 */
	@NotNull
	private String cloud;

	/**
	 * 云区域
	 */
	@NotNull
	private String area;

	/**
	 * 成本明细
	 */
	@Valid
	@NotNull
	@Size(max = 2000)
	private List<VirtuallyIndicatorCostDetail> costDetails;

	/**
	 * 虚拟用量项目成本明细 仅适用于 {@link VirtuallyIndicatorParams}
	 *
	 */
	@Data
	public static class VirtuallyIndicatorCostDetail {
		/**
		 * App编号
		 */
		@NotNull
		private String appId;

		/**
		 * 租户Id
		 */
		private String tenantId;

		/**
		 * 租户名称
		 */
		private String tenantName;

		/**
		 * 成本
		 */
		@NotNull
		private BigDecimal cost;

		/**
		 * 用量
		 */
		@NotNull
		private Long usageAmount;

		/**
		 * 状态
		 */
		private int status;
	}

}
