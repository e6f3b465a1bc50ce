/*
 * Holds one vendor's cost-sharing setup for a single year-month, with its share type, cloud-switch
 * flag and last editor, together with the list of apps that costs are split across. Lombok's @Data
 * generates the getters, setters, equals, hashCode and toString.
 */
package com.drarenor.app.cloud.resources.service.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class OMISVCloudResourceCostConfigMasterDTO {
    private Long id;
    private String isv; // 廠商名稱
    private String yearMonth; // 設定年月
    private Integer shareType; // 成本分攤方式
    private Boolean aliToHw; // 阿里雲轉華為雲
    private String modifyUserName; // 最後編輯者
    private Date modifyTime; // 最後編輯時間

    /**
     * 關聯的app
     * */
    private List<RelateToApp> relateToApps;

    /**
     * Starts as false on every new instance, including both constructors, until a caller sets it.
     */
    private boolean noCalculate = false;

    public OMISVCloudResourceCostConfigMasterDTO() {
    }

    /**
     * Sets only the four setup values; id, editor fields and relateToApps stay null.
     */
    public OMISVCloudResourceCostConfigMasterDTO(String isv, String yearMonth, Integer shareType, Boolean aliToHw) {
        this.isv = isv;
        this.yearMonth = yearMonth;
        this.shareType = shareType;
        this.aliToHw = aliToHw;
    }

    /**
     * One app row tied to a master record through masterId, giving the app's cloud, area and its
     * share ratio.
     */
    @Data
    public static class RelateToApp {
        public RelateToApp() {
        }
        /**
         * Leaves id, masterId and appName null for the caller to fill in later.
         */
        public RelateToApp(String appId, String cloud, String area, BigDecimal ratio) {
            this.appId = appId;
            this.cloud = cloud;
            this.area = area;
            this.ratio = ratio;
        }
        private Long id;
        private Long masterId;
        private String appId;
        private String appName;
        private String cloud;
        private String area;
        private BigDecimal ratio;   // 比例

    }

}
