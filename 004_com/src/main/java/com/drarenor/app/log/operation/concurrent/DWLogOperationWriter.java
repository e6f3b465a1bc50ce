/*
 * Concrete writer that gives its DataSource to each DWLogOperationWorker it creates. doWrite
 * submits work only when a DataSource is set; otherwise it logs the absence and the batch is not
 * written.
 */
package com.drarenor.app.log.operation.concurrent;

import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.vo.DWLogOperationCollection;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWLogOperationWriter extends DWLogOperationAsyncWriter {

  private final Log log = LogFactory.getLog(getClass());

  private DataSource dataSource;

  public DataSource getDataSource() {
    return dataSource;
  }

  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
  protected Runnable createWritingLogJob(DWLogOperationCollection logOperationVoCollection, DWLogOperationContext logOperationContext) {
    DWLogOperationWorker job = new DWLogOperationWorker(logOperationVoCollection, logOperationContext);
    // The worker takes the DataSource set at the moment the job is created, so a later
    // setDataSource affects only later jobs.
    job.setDataSource(dataSource);
    return job;
  }

  @Override
  public void doWrite(Object logOperationVoCollection, DWLogOperationContext logOperationContext) {
    // Checked before submitting, so that no job is queued without a connection source.
    if (dataSource != null) {
      super.doWrite(logOperationVoCollection, logOperationContext);
    } else {
      log.info(String.format("[%s] dataSource is null", getClass().getSimpleName()));
    }

  }

}
