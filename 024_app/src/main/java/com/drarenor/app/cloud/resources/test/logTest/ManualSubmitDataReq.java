/*
 * Request for one manual submission, carrying a task uid plus dispatch rows, each row a
 * Map<String,Object>, on top of the inherited BaseRequest fields.
 */
package com.drarenor.app.cloud.resources.test.logTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 手动提交
 */
public class ManualSubmitDataReq extends BaseRequest{

    private String taskUid;
    /**
     * Left null until set; the getter creates the list on demand.
     */
    private List<Map<String, Object>> dispatchData = null;
    
    public String getTaskUid() {
        return taskUid;
    }
    public void setTaskUid(String taskUid) {
        this.taskUid = taskUid;
    }
        
    public List<Map<String, Object>> getDispatchData() {
        // Creating the list here means getDispatchData never returns null, even after
        // setDispatchData(null), and a list a caller fills through the getter stays attached to
        // this request.
        if(dispatchData == null){
            dispatchData =  new ArrayList<>();
        }
        return dispatchData;
    }
    public void setDispatchData(List<Map<String, Object>> dispatchData) {
        this.dispatchData = dispatchData;
    }

    

    
}
