/*
 * Names a callable target as a header paired with one of its methods. isValid treats null, or an
 * instance missing either part, as invalid. createInvalidAPI hands out one shared instance with
 * both parts null. Equality depends on the identity of the header and method objects, not on their
 * contents.
 */
package com.drarenor.app.container;

import java.util.Objects;

/**
 * 用來描述服務的位置
 */
public class DWTargetAPI {

    //-----------------------------------------------------------------------------------------
    // Variables
    //-----------------------------------------------------------------------------------------
    // 所屬的header
    private DWHeader header;

    // 所屬的method
    private DWMethod method;

    //無效的API
    private static DWTargetAPI invalidAPI = new DWTargetAPI(null, null);

    //-----------------------------------------------------------------------------------------
    // Public methods
    //-----------------------------------------------------------------------------------------
    /**
     * 透過指定的header與method來建立服務的位置資訊
     * @param header 所屬的header
     * @param method 所屬的method
     */
    public DWTargetAPI(DWHeader header, DWMethod method) {
        this.header = header;
        this.method = method;
    }

    /**
     * <p>取得此API所屬的header</p>
     */
    public DWHeader getHeader() {
        return this.header;
    }

    /**
     * <p>取得此API所屬的method</p>
     */
    public DWMethod getMethod() {
        return this.method;
    }

    /**
     * <p>取得無效的API</p>
     */
    public static DWTargetAPI createInvalidAPI() {
        // Returns the same shared instance on every call; isValid always reports it as invalid.
        return invalidAPI;
    }

    //-----------------------------------------------------------------------------------------
    // Override methods
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean equals(Object obj) {
        // References are compared with ==, so two targets built from distinct but equal headers
        // are unequal.
        if(obj instanceof DWTargetAPI) {
            DWTargetAPI target = (DWTargetAPI) obj;
            // 所屬header與method是否為同一物件
            return (this.getHeader() == target.getHeader() && this.getMethod() == target.getMethod());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Equal targets hold the same references, so Objects.hash gives them the same value, which
        // is consistent with equals.
        return Objects.hash(this.getHeader(), this.getMethod());
    }

    //-----------------------------------------------------------------------------------------
    // Static methods
    //-----------------------------------------------------------------------------------------

    /**
     * 判斷指定的api是否為一個有效的api, 如果api不為null, header不為null, method不為null, 則api為合法狀態
     * @return true代表api有效, false代表無效
     */
    public static boolean isValid(DWTargetAPI api) {
        // Fields are read directly, and a null api yields false instead of throwing.
        return (api != null && api.header != null && api.method != null);
    }
}
