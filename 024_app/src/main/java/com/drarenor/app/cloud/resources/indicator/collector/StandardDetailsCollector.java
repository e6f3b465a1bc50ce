/*
 * Collects usage details page by page over HTTP. collectCore loops from page 1, and
 * prepareCollectHttpRequestBase builds each request through the collection info's request
 * supplier. collectPageableDetails sends the request with the area's header supplier, stores the
 * page's rows in the context and reports whether more pages remain. After each page, the rows are
 * digested out of the context and counted. When a writer is set, they also go to the consume hook
 * and are written, so rows are written per page rather than once at the end. The total row count
 * and elapsed milliseconds are stored on the context.
 */
package com.drarenor.app.cloud.resources.indicator.collector;

import com.drarenor.app.cloud.resources.example.resource_provider.pojo.QueryParams;
import com.drarenor.app.cloud.resources.indicator.ValidationUtils;
import com.drarenor.app.cloud.resources.indicator.calculator.HttpResponseDataWrapper;
import com.drarenor.app.cloud.resources.service.pojo.StandardPageableResult;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.exception.DWHttpFailedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpRequestBase;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 标准采集明细数据:
 * <ol>
 * <li>分页查询</li>
 * <li>传递指标ID + 时间(段)</li>
 * <li>返回结果结构: data + 分页信息</li>
 * </ol>
 *
 */
public class StandardDetailsCollector extends AbstractDetailsCollector {
    
    private static Log log = LogFactory.getLog(StandardDetailsCollector.class);
    
    private String logTitle = "StandardDetailsCollector";
    
    @Autowired
    private transient DWHttpClient httpClient;

    @Override
    protected void collectCore(UsageDetailsCollectContext context) throws Exception {
        int pageNumber = 1;
        int pageSize = context.getPageSize();
        boolean hasMoreDate = true;
        int totalCount = 0;
        String area = ValidationUtils.getArea(context.getArea());
        String url = context.getDataCollectionInfo().getDetailsQueryUrl(area);
        
        log(String.format("start to collect details, indicator(id=%s, name=%s, area=%s) target url=%s", context.getIndicator().getId(), context.getIndicator().getName(), area, url));
        log(String.format(">> target time=%s ~ %s", context.getTimePeriod().getStartTime(), context.getTimePeriod().getEndTime()));
        
        long startTime = System.currentTimeMillis();
        
        // Stops once the server's page count is not above the page just fetched; e.g. a page count
        // of 3 gives requests for pages 1, 2 and 3, and a page count of 0 still fetches page 1.
        while(hasMoreDate) {
            // pageNumber is post-incremented in the call below, so currentPage keeps the number
            // that was actually requested, for the per-page hook.
            int currentPage = pageNumber;
            hasMoreDate = collectPageableDetails(url, pageNumber++, pageSize, context);
            
            // Digesting empties the context on every pass, so one page's rows are never counted or
            // written twice; a null page becomes an empty list for the hook.
            List<Map<String, Object>> currentPageData = context.digestDetailsData();
            if(currentPageData == null) {
                currentPageData = new ArrayList<>();
            }
            
            totalCount += currentPageData.size();
            
            afterCollectCurrentPageDetails(currentPage, context, currentPageData);
        }
        long endTime = System.currentTimeMillis();
        context.setCollectCount(totalCount);
        context.setCollectTime(endTime - startTime);
        log(String.format("collecting details finished! total count=%s, time(ms)=%s", totalCount, context.getCollectTime()));
    }
    
    /**
     * Returns true while the result's page count exceeds pageNumber. The first page must carry a
     * page count or the run aborts with DWRuntimeException; later pages are not checked. Failures
     * are logged with the response body and rethrown, which ends the whole loop.
     */
    protected boolean collectPageableDetails(String urlString, int pageNumber, int pageSize, UsageDetailsCollectContext context) throws Exception {
        HttpRequestBase httpPost = prepareCollectHttpRequestBase(urlString, pageNumber, pageSize, context);
        String responseBody = "";
        
        try {
            log(String.format("collect page number=%s, page size=%s", pageNumber, pageSize));
            
            HttpResponseDataWrapper<Map<String, Object>> responseDataWrapper = context.getDataCollectionInfo().getResponseDataWrapper();
            
            // Headers come from the collection info's supplier for the context's area as given,
            // not the ValidationUtils.getArea value used to pick the URL.
            responseBody = httpClient.execute(httpPost, String.class, context.getDataCollectionInfo().getHttpHeaderSupplier(context.getArea()));
            
            StandardPageableResult<Map<String, Object>> result = responseDataWrapper.getStandardPageableResult(responseBody);
            
            if(pageNumber == 1) {
                if(result.getPageCount() == null) {
                    logError("data center result's page count is missing! responseBody = "+responseBody);
                    throw new DWRuntimeException("data center result's page count is missing!");
                }
                log(String.format("total row count=%s", result.getRowCount()));
                log(String.format("total page count=%s", result.getPageCount()));
            }
            
            if(result == null || result.getData() == null ) {
              log(String.format(">> page number=%s has nothing!", pageNumber));
            }else {
                log(String.format(">> page number=%s, actual data size=%s", pageNumber, result.getData().size()));
            }
            
            // A null data list is stored as is; collectCore turns it into an empty list after
            // digesting.
            context.setDetailsData(result.getData());
            
            if(result.getPageCount() > pageNumber) {
                return true;
            }else {
                return false;
            }
        } catch (DWHttpFailedException e) {
            responseBody = e.getEntity(String.class);
            String message = String.format("collecting failed, response status code = %s, body = %s", e.getStatusCode(), responseBody);
            logError(message);
            throw e;
        }catch (Exception e) {
            String message = String.format("collecting failed, response body = %s", responseBody);
            logError(message);
            throw e;
        }
    }

    /**
     * Without a writer, the page is dropped and the consume hook is skipped too; with one, the
     * hook sees the rows before they are written.
     */
    protected void afterCollectCurrentPageDetails(int pageNumber, UsageDetailsCollectContext context, List<Map<String, Object>> details) throws Exception {
        UsageDetailsWriter writer = context.getWriter();
        if(writer == null) {
            return;
        }
        CollectorDeatilsConsume deatilsConsume = context.getDataCollectionInfo().getDeatilsConsume();
        if(deatilsConsume != null) {
            deatilsConsume.accept(context, details);
        }
        writer.write(context, details);
    }
    
    
    /**
     * Each request carries the indicator id, the time period's bounds, a null condition and the
     * page position; turning these into an HTTP request is left to the configured supplier.
     */
    protected HttpRequestBase prepareCollectHttpRequestBase(String urlString, int pageNumber, int pageSize, UsageDetailsCollectContext context) throws Exception {
        QueryParams queryParams = new QueryParams();
        queryParams.setIndicatorId(context.getIndicator().getId());
        queryParams.setStartTime(context.getTimePeriod().getStartTime());
        queryParams.setEndTime(context.getTimePeriod().getEndTime());
        queryParams.setCondition(null);
        queryParams.setPageNumber(pageNumber);
        queryParams.setPageSize(pageSize);
        
        HttpRequestBase requestBase = context.getDataCollectionInfo().getHttpRequestBaseSupplier().get(urlString, queryParams);
        
        return requestBase;
    }
    
    
    private void log(String message) {
        // Same thread-id and title prefix as the custom collector's log lines.
        log.info(String.format("%s-%s-%s", Thread.currentThread().getId(), logTitle, message));
    }
    
    private void logError(String message) {
        logError(message, null);
    }
    
    private void logError(String message, Throwable e) {
        message = String.format("%s-%s-%s", Thread.currentThread().getId(), logTitle, message);
        if(e == null) {
            log.error(message);
        }else {
            log.error(message, e);
        }
    }

}
