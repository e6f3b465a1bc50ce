/*
 * JDBC log worker that writes each record into one of three tables, chosen by the record's runtime
 * type. SQL-step records go to the SQL table as one batch in a single transaction; service and
 * error records each become one INSERT. For every record it borrows a fresh connection from the
 * injected DataSource and builds the INSERT from the shared templates, with a placeholder count
 * that depends on the tenant setting. It binds parameters by position and closes the connection in
 * finally. setDataSource must be called before the job runs.
 */
package com.drarenor.app.log.operation.concurrent;

import static com.drarenor.app.log.operation.DWOperateLogConstants.SQL_COMMAND_LOG_ERROR;
import static com.drarenor.app.log.operation.DWOperateLogConstants.SQL_COMMAND_LOG_ERROR_COLUMN_LENGTH_BASE;
import static com.drarenor.app.log.operation.DWOperateLogConstants.SQL_COMMAND_LOG_SERVICE;
import static com.drarenor.app.log.operation.DWOperateLogConstants.SQL_COMMAND_LOG_SERVICE_COLUMN_LENGTH_BASE;
import static com.drarenor.app.log.operation.DWOperateLogConstants.SQL_COMMAND_LOG_SQL;
import static com.drarenor.app.log.operation.DWOperateLogConstants.SQL_COMMAND_LOG_SQL_COLUMN_LENGTH_BASE;

import com.drarenor.app.log.operation.DWOperateLogConstants;
import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.model.DWLogOperationBasicEntity;
import com.drarenor.app.log.operation.model.DWLogOperationErrorEntity;
import com.drarenor.app.log.operation.model.DWLogOperationSqlCommandEntity;
import com.drarenor.app.log.operation.vo.DWLogOperationBasicVo;
import com.drarenor.app.log.operation.vo.DWLogOperationCollection;
import com.drarenor.app.log.operation.vo.DWLogOperationErrorVo;
import com.drarenor.app.log.operation.vo.DWLogOperationSqlVo;
import com.drarenor.app.log.operation.vo.IDWLogOperationVo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWLogOperationWorker extends DWAbstractLogOperationWorker {

  private final Log LOGGER_ = LogFactory.getLog(getClass());
  private DataSource dataSource;

  public DWLogOperationWorker(DWLogOperationCollection logOperationVoCollection, DWLogOperationContext logOperationContext) {
    super(logOperationVoCollection, logOperationContext);
  }

  /**
   * Errors while preparing or executing are logged and swallowed here, so process() moves on to
   * the next record. Only a failure while resetting or closing the connection in finally
   * propagates.
   */
  protected void writeData(IDWLogOperationVo opertVo) throws Exception {
    Connection con = null;
    PreparedStatement pstmt = null;
    try {
      con = dataSource.getConnection();

      if (opertVo instanceof DWLogOperationSqlVo) {
        DWLogOperationSqlVo sqlVo = (DWLogOperationSqlVo) opertVo;
        // Each branch attaches this job's context to the record before reading its data.
        sqlVo.setLogOperationContext(logOperationContext);

        // For this type, getData() must return a list of SQL command entities. A null list throws
        // when the loop starts and is caught below, so nothing is written.
        List<DWLogOperationSqlCommandEntity> sqlCommandModelList = (List<DWLogOperationSqlCommandEntity>) sqlVo.getData();
        String sqlCommand = "";
        // With tenancy on, one column is appended: the column list ends with " , tenantsid" by
        // default and the values hold nine "?" joined by ", ".
        int realColumnLength = SQL_COMMAND_LOG_SQL_COLUMN_LENGTH_BASE;
        if (tenantEnable) {
          realColumnLength = realColumnLength + 1;
          String[] valueArry = Collections.nCopies(realColumnLength, "?").toArray(new String[realColumnLength]);
          sqlCommand = String.format(SQL_COMMAND_LOG_SQL, " , " + tenantColumnName, StringUtils.join(valueArry, ", "));
        } else {
          String[] valueArry = Collections.nCopies(realColumnLength, "?").toArray(new String[realColumnLength]);
          sqlCommand = String.format(SQL_COMMAND_LOG_SQL, "", StringUtils.join(valueArry, ", "));
        }
        pstmt = con.prepareStatement(sqlCommand);
        // Auto-commit is switched off so that the whole batch commits at once; the finally block
        // switches it back on before closing.
        con.setAutoCommit(false);
        for (DWLogOperationSqlCommandEntity dataVo : sqlCommandModelList) {
          pstmt.setString(1, dataVo.getLogId());
          pstmt.setString(2, dataVo.getServiceLogId());
          pstmt.setInt(3, dataVo.getLogType());
          pstmt.setString(4, dataVo.getExecuteTableName());
          pstmt.setString(5, dataVo.getExecuteCommand());
          pstmt.setString(6, dataVo.getExecuteParameter());
          pstmt.setInt(7, dataVo.getExecuteSeq());
          pstmt.setLong(8, dataVo.getSqlCostTime());
          if (tenantEnable) {
            if (!Objects.isNull(dataVo.getTenantSid())) {
              // Here realColumnLength is 9, the index of the appended tenant column; a null tenant
              // sid is stored as 0.
              pstmt.setLong(realColumnLength, dataVo.getTenantSid());
            } else {
              pstmt.setLong(realColumnLength, 0);
            }
          }
          pstmt.addBatch();
        }
        // 提交
        pstmt.executeBatch();
        con.commit();
        pstmt.close();
      } else if (opertVo instanceof DWLogOperationBasicVo) {
        DWLogOperationBasicVo basicVo = (DWLogOperationBasicVo) opertVo;
        basicVo.setLogOperationContext(logOperationContext);
        DWLogOperationBasicEntity basicModel = (DWLogOperationBasicEntity) basicVo.getData();
        // A service record without data is skipped and no statement is prepared.
        if (basicModel != null) {
          String sqlCommand = "";
          int realColumnLength = SQL_COMMAND_LOG_SERVICE_COLUMN_LENGTH_BASE;
          if (tenantEnable) {
            // Tenancy appends the tenant column and tenantId, so 18 + 2 = 20 placeholders, bound
            // at indexes 19 and 20 below.
            realColumnLength = realColumnLength + 2;
            String[] valueArry = Collections.nCopies(realColumnLength, "?").toArray(new String[realColumnLength]);
            sqlCommand = String.format(SQL_COMMAND_LOG_SERVICE, " , " + tenantColumnName + " , " + DWOperateLogConstants.LOG_OPERATION_FIELD_TENANTID, StringUtils.join(valueArry, ", "));
          } else {
            String[] valueArry = Collections.nCopies(realColumnLength, "?").toArray(new String[realColumnLength]);
            sqlCommand = String.format(SQL_COMMAND_LOG_SERVICE, "", StringUtils.join(valueArry, ", "));
          }


          pstmt = con.prepareStatement(sqlCommand);
          pstmt.setObject(1, opertVo.getOpMainLogId());  //使用当前日志的操作ID，而非实体中的 logId
          pstmt.setObject(2, basicModel.getOperateDesc());
          pstmt.setObject(3, basicModel.getOperateType());
          pstmt.setObject(4, basicModel.getMenu());
          pstmt.setObject(5, basicModel.getModule());
          pstmt.setObject(6, basicModel.getUrl());
          pstmt.setObject(7, basicModel.getInputValue());
          pstmt.setObject(8, basicModel.getTimeConsume());
          pstmt.setObject(9, basicModel.getClientIp());
          pstmt.setObject(10, basicModel.getTraceId());
          pstmt.setObject(11, basicModel.getCreateName());
          pstmt.setObject(12, basicModel.getReturnValue());
          pstmt.setInt(13, basicModel.getStatus());
          pstmt.setObject(14, basicModel.getRemark());
          // error_type is written as 0 for every service record.
          pstmt.setObject(15, 0);
          pstmt.setObject(16, basicModel.getAppId());
          pstmt.setObject(17, basicModel.getUserId());
          pstmt.setObject(18, basicModel.getHeader());
          if (tenantEnable) {
            if (!Objects.isNull(basicModel.getTenantSid())) {
              // A null tenant sid is stored as 0, so this column never receives null from this
              // path.
              pstmt.setLong(19, basicModel.getTenantSid());
            } else {
              pstmt.setLong(19, 0);
            }
            pstmt.setObject(20, basicModel.getTenantId());
          }
          if(pstmt != null) {
            pstmt.executeUpdate();
            pstmt.close();
          }
        }
      } else if (opertVo instanceof DWLogOperationErrorVo) {
        DWLogOperationErrorVo errorVo = (DWLogOperationErrorVo) opertVo;
        errorVo.setLogOperationContext(logOperationContext);
        DWLogOperationErrorEntity errorModel = (DWLogOperationErrorEntity) errorVo.getData();
        if (errorModel != null) {
          String sqlCommand = "";
          // Error rows have 17 base columns, so with tenancy the tenant sid and tenantId bind at
          // 18 and 19.
          int realColumnLength = SQL_COMMAND_LOG_ERROR_COLUMN_LENGTH_BASE;
          if (tenantEnable) {
            realColumnLength = realColumnLength + 2;  //tenantsid、tenantId
            String[] valueArry = Collections.nCopies(realColumnLength, "?").toArray(new String[realColumnLength]);
            sqlCommand = String.format(SQL_COMMAND_LOG_ERROR, " , " + tenantColumnName + " , " + DWOperateLogConstants.LOG_OPERATION_FIELD_TENANTID, StringUtils.join(valueArry, ", "));
          } else {
            String[] valueArry = Collections.nCopies(realColumnLength, "?").toArray(new String[realColumnLength]);
            sqlCommand = String.format(SQL_COMMAND_LOG_ERROR, "", StringUtils.join(valueArry, ", "));
          }

          pstmt = con.prepareStatement(sqlCommand);
          pstmt.setObject(1, opertVo.getOpMainLogId());  //使用当前日志的操作ID，而非实体中的 logId
          pstmt.setObject(2, errorModel.getOperateDesc());
          pstmt.setObject(3, errorModel.getOperateType());
          pstmt.setObject(4, errorModel.getMenu());
          pstmt.setObject(5, errorModel.getModule());
          pstmt.setObject(6, errorModel.getUrl());
          pstmt.setObject(7, errorModel.getInputValue());
          pstmt.setObject(8, errorModel.getTimeConsume());
          pstmt.setObject(9, errorModel.getClientIp());
          pstmt.setObject(10, errorModel.getTraceId());
          pstmt.setObject(11, errorModel.getCreateName());

          // Unlike service rows, error_type comes from the entity. The return_value, status and
          // remark columns are absent, which moves appId, userId and header to indexes 15 to 17.
          pstmt.setObject(12, errorModel.getErrorType());
          pstmt.setObject(13, errorModel.getErrorMessage());

          pstmt.setObject(14, errorModel.getProgImpl());

          pstmt.setObject(15, errorModel.getAppId());
          pstmt.setObject(16, errorModel.getUserId());
          pstmt.setObject(17, errorModel.getHeader());
          if (tenantEnable) {
            if (!Objects.isNull(errorModel.getTenantSid())) {
              pstmt.setLong(18, errorModel.getTenantSid());  //tenantsid long数值
            } else {
              pstmt.setLong(18, 0);
            }
            pstmt.setObject(19, errorModel.getTenantId());  //租户ID
          }

          if(pstmt != null) {
            pstmt.executeUpdate();
            pstmt.close();
          }
        }
      }
    } catch (Exception exp) {
      LOGGER_.info("[DWLogOperationWorker] writeData exception:" + exp.fillInStackTrace());
    } finally {
      //清理环境
      if(con != null && !con.getAutoCommit()){
        // Restores the auto-commit mode that the SQL branch switched off before the connection is
        // closed. Under JDBC, switching it on during an open transaction commits that transaction.
        con.setAutoCommit(true);
      }
      if(con!=null){
        // The connection is closed after every record, whether or not the write succeeded. An
        // exception thrown here leaves writeData and ends the rest of the batch in process().
        con.close();
      }
    }
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }
}
