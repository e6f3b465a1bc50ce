/*
 * Rebuilds delivery-tracking rows for the submitted work item ids. Each id is followed through a
 * chain of lookups: work item, then activity instance, then task instance, then project instance
 * by serial number. Only when every link is found is the activity's existing tracking deleted and
 * a new row queued. The queued rows are then written with a single multi-row insert. Every DAO
 * call here runs with tenant filtering switched off.
 */
package com.drarenor.app.cloud.resources.test.logTest;

import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.generator.SnowFlakeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class LogTestServiceImpl implements ILogTestService {

    @Autowired
    @Qualifier("dw-dao")
    private DWDao dao;

    private static Log log = LogFactory.getLog(LogTestServiceImpl.class);

    @Override
    public SimpleResp manualSubmitDataBatch(BatchManualSubmitDataReq pRequest) throws DWException {

        // One option object is shared by every select and delete in the loop below.
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        List<InsertData> list = new ArrayList<>();
        // An id whose chain breaks at any step, because a lookup returns null or no rows, is
        // skipped without notice. Only the first row of each result is used.
        pRequest.getData().forEach(data -> {
            String sql = "select * from te_work_item where uid = ?";
            List<Map<String, Object>> result1 = dao.select(option, sql, new Object[] { data.getWorkitemId() });
            if (result1 != null && result1.size() > 0) {
                Map<String, Object> workItem = result1.get(0);
                String activityUid = (String) workItem.get("activity_uid");

                String sql2 = "select * from te_activity_instance where uid = ?";
                List<Map<String, Object>> result2 = dao.select(option, sql2, new Object[] { activityUid });
                if (result2 != null && result2.size() > 0) {

                    Map<String, Object> activity = result2.get(0);
                    String taskUid = (String) activity.get("task_uid");

                    String sql3 = "select * from te_task_instance where uid = ?";
                    List<Map<String, Object>> result3 = dao.select(option, sql3, new Object[] { taskUid });
                    if (result3 != null && result3.size() > 0) {
                        Map<String, Object> task = result3.get(0);
                        String serialNumber = (String) task.get("serial_number");

                        String sql4 = "select * from te_project_instance where serial_number = ?";
                        List<Map<String, Object>> result4 = dao.select(option, sql4,
                                new Object[] { serialNumber });
                        if (result4 != null && result4.size() > 0) {

                            Map<String, Object> project = result4.get(0);

                            // The delete runs inside the loop, once per matched item. The matching
                            // inserts are deferred until every item has been processed.
                            String sql6 = "delete from te_deliver_tracking where activity_uid = ?";
                            int count = dao.update(option, sql6, new Object[] { activityUid });
                            log.info("del te_deliver_tracking count = " + count);

                            // Pairs the activity row with its project row so batchSave can read
                            // uid, activity_code, serial_number and tenant_id from them.
                            InsertData insertData = new InsertData(activity, project);
                            list.add(insertData);

                        }
                    }
                }
            }
        });

        // Called even when no item matched; batchSave skips an empty list.
        batchSave(list);

        return new SimpleResp();
    }

    private void batchSave(List<InsertData> list) {
        // Without this guard, an empty list would leave the SQL ending at "values " with no row
        // tuples.
        if (list.size() > 0) {
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);

            StringBuffer sql = new StringBuffer(
                    "insert into te_deliver_tracking (uid,serial_number,deliver_id,activity_uid,tenant_id,version,created_by,created_time) values ");
            List<String> stmt = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            // Each entry adds one placeholder group and exactly eight values in column order,
            // which keeps stmt and values aligned. For two entries the SQL ends with
            // "(?,?,?,?,?,?,?,?),(?,?,?,?,?,?,?,?)" and 16 parameters are passed.
            list.forEach(data -> {

                stmt.add("(?,?,?,?,?,?,?,?)");

                // uid is a random UUID with its dashes removed, giving 32 hex characters.
                // deliver_id joins the activity code and a fresh snowflake id with an underscore.
                values.add(UUID.randomUUID().toString().replaceAll("-", ""));
                values.add(data.getProject().get("serial_number"));
                values.add(data.getActivity().get("activity_code") + "_" + SnowFlakeUtil.getInstance().nextId());
                values.add(data.getActivity().get("uid"));
                values.add(data.getProject().get("tenant_id"));
                values.add(0);
                values.add("test_user");
                values.add(new Date());

            });
            sql.append(String.join(",", stmt));
            dao.update(option, sql.toString(), values.toArray());
        }
    }

    /**
     * Inserts one tracking row with the same columns and values as a single batchSave entry. The
     * snowflake id feeds only deliver_id; the uid column gets a dashless UUID.
     */
    private void save(Map<String, Object> activity, Map<String, Object> project) {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        long uid = SnowFlakeUtil.getInstance().nextId();

        String sql = "insert into te_deliver_tracking (uid,serial_number,deliver_id,activity_uid,tenant_id,version,created_by,created_time) values (?,?,?,?,?,?,?,?) ";
        dao.update(option, sql, new Object[] { UUID.randomUUID().toString().replaceAll("-", ""),
                project.get("serial_number"),
                activity.get("activity_code") + "_" + uid,
                activity.get("uid"),
                project.get("tenant_id"),
                0,
                "test_user",
                new Date()
        });
    }

    /**
     * Holds the raw activity and project row maps found for one work item. As a non-static inner
     * class, each instance also keeps a reference to its enclosing service.
     */
    public class InsertData {
        private Map<String, Object> activity;
        private Map<String, Object> project;
        public InsertData(Map<String, Object> activity, Map<String, Object> project) {
            this.activity = activity;
            this.project = project;
        }
        public Map<String, Object> getActivity() {
            return activity;
        }
        public void setActivity(Map<String, Object> activity) {
            this.activity = activity;
        }
        public Map<String, Object> getProject() {
            return project;
        }
        public void setProject(Map<String, Object> project) {
            this.project = project;
        }

    }

}
