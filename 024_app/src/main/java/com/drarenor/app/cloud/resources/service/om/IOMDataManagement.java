/*
 * Declares expired data cleanup. The overloads narrow the scope from all data, to one data type,
 * to a data type with a day count, to a data type before a fixed date. getStorageDays exposes a
 * retention day count.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import java.util.Date;

/**
 * 数据清理
 */
public interface IOMDataManagement extends DWService {

    DWServiceResult clearExpiredData() throws Exception;

    DWServiceResult clearExpiredData(String dataType) throws Exception;

    DWServiceResult clearExpiredData(String dataType, Integer expiredDays) throws Exception;

    DWServiceResult clearDataBeforeExpiredDate(String dataType, Date expiredDate) throws Exception;

    int getStorageDays();
}
