/*
 * Builds one Properties object by merging platform configuration, then standard-layer application
 * configuration, then each extension layer in ascending index order. Later sources replace earlier
 * values for equal keys, and any source that comes back null is skipped.
 */
package com.drarenor.app.common;

import com.drarenor.resource.simplified.utils.DWSimplifiedConfigPropertiesUtils;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.util.Properties;

public class DWSimplifiedApplicationConfigUtils {

    /**
     * 获取所有配置（平台配置、应用配置、各扩展层配置）
     * 依序读取平台配置、应用标准层配置、各扩展层配置，后读取的配置会覆盖先读取的同名配置。
     * 若用户有其他的配址配置需求，请自行处理。
     *
     * @return 合并后的配置
     */
    public static Properties getProperties() {
        //建立返回的容器
        Properties result = new Properties();

        //读取platform配置文件
        Properties platformProperties = DWSimplifiedConfigPropertiesUtils.getPlatformProperties();
        if (platformProperties != null) {
            result.putAll(platformProperties);
        }

        Properties appProperties = DWSimplifiedConfigPropertiesUtils.getApplicationProperties(DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD);
        if (appProperties != null) {
            result.putAll(appProperties);
        }

        // 依图层覆盖权重读取
        for (int extLayer = 0; extLayer <= DWSimplifiedResourceUtils.getBusinessExtensionMaxLayerIndex(); extLayer++) {
            // The highest-index extension layer present wins; e.g. with max index 1, layer 1
            // overwrites layer 0, which overwrote the standard layer. A max index below 0 reads no
            // extension layer.
            Properties extProperties = DWSimplifiedConfigPropertiesUtils.getApplicationProperties(extLayer);
            if (extProperties != null) {
                result.putAll(extProperties);
            }
        }

        return result;
    }
}
