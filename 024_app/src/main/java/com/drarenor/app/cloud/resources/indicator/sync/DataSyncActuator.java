/*
 * Runs one sync. It looks up the SyncDataInfo for the context's area and indicator, then asks
 * SyncFactory for a reader matching the source dbType and a writer matching the target dbType. It
 * fills both placeholder maps with the period's formatted times and lets the reader drive the
 * writer. Afterwards it stores the writer's total count and the elapsed milliseconds on the
 * context. Any failure, including a wrong cast, is rethrown as a RuntimeException carrying the
 * context message.
 */
package com.drarenor.app.cloud.resources.indicator.sync;

import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据同步执行
 */
public class DataSyncActuator {
  private Log log = LogFactory.getLog(DataSyncActuator.class);

  /**
   * 开始同步
   *
   * @param context
   */
  public void sync(UsageDetailsSyncContext context) {
    try {
      log.info("数据同步开始");
      long startTime = System.currentTimeMillis();
      String area = context.getArea();
      SyncDataInfo syncDataInfo = context.getIndicator().getSyncDataInfo(area, context.getIndicator().getId());
      // The casts require SyncFactory to return a Reader for READ and a Writer for WRITE. Anything
      // else throws ClassCastException, which is wrapped below.
      Reader reader = (Reader) SyncFactory.getBaseSync(SyncFactory.RwType.READ.name(), syncDataInfo.getSource().getDbType());//资源读
      Writer writer = (Writer) SyncFactory.getBaseSync(SyncFactory.RwType.WRITE.name(), syncDataInfo.getTarget().getDbType());//资源写
      // This must run before readProcess, because the reader substitutes these values into its
      // query as soon as it starts.
      generateMap(context, reader, writer);
      reader.setSyncDataInfo(syncDataInfo);
      writer.setSyncDataInfo(syncDataInfo);
      // The reader owns the whole loop. It calls beforWrite, then writeProcess once per record,
      // then afterWrite, and destroys both itself and the writer.
      reader.readProcess(context, writer);
      long endTime = System.currentTimeMillis();
      context.setCollectCount(writer.getTotalCount());
      context.setCollectTime(endTime - startTime);
      log.info(String.format("sync data finished! total count=%s, time(ms)=%s", context.getCollectCount(), context.getCollectTime()));
      log.info("数据同步结束");
    } catch (Exception e) {
      throw new RuntimeException("sync data error , message details:" + context.getMessage(), e);
    }
  }

  /**
   * 替换 read writer 里面的公共动态参数
   *
   * @param context
   * @param writer
   * @param reader
   * @throws Exception
   */
  protected void generateMap(UsageDetailsSyncContext context, Reader reader, Writer writer) throws Exception {
    // The key prefix picks the time and formatting. startTime, startDate and startHms match
    // "start" and are formatted with the JVM's default zone. isoStartTime does not start with
    // "start", because the match is case-sensitive, so it reaches the GMT branch. For example,
    // isoEndTime becomes "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" applied to the end time in GMT.
    for (JDBCUtils.DateRepalceInfo info : JDBCUtils.DateRepalceInfo.values()) {
      SimpleDateFormat sdf = new SimpleDateFormat(info.getValue());
      if (info.getKey().startsWith("start")) {
        reader.getPlaceholderMap().put(info.getKey(), sdf.format(context.getTimePeriod().getStartTime()));
        writer.getPlaceholderMap().put(info.getKey(), sdf.format(context.getTimePeriod().getStartTime()));
      } else if (info.getKey().startsWith("end")) {
        reader.getPlaceholderMap().put(info.getKey(), sdf.format(context.getTimePeriod().getEndTime()));
        writer.getPlaceholderMap().put(info.getKey(), sdf.format(context.getTimePeriod().getEndTime()));
      } else if (info.getKey().startsWith("isoStart")) {
        reader.getPlaceholderMap().put(info.getKey(), JDBCUtils.convertToISODate(context.getTimePeriod().getStartTime(), info.getValue()));
        writer.getPlaceholderMap().put(info.getKey(), JDBCUtils.convertToISODate(context.getTimePeriod().getStartTime(), info.getValue()));
      } else if (info.getKey().startsWith("isoEnd")) {
        reader.getPlaceholderMap().put(info.getKey(), JDBCUtils.convertToISODate(context.getTimePeriod().getEndTime(), info.getValue()));
        writer.getPlaceholderMap().put(info.getKey(), JDBCUtils.convertToISODate(context.getTimePeriod().getEndTime(), info.getValue()));
      }
    }
  }
}
