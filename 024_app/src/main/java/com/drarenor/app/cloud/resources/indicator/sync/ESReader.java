/*
 * Reads Elasticsearch hits for a sync. It builds a REST client from the source URL and wraps the
 * placeholder-substituted query text in a WrapperQueryBuilder. It then searches the index named by
 * the source table name and pages through the results with the scroll API, passing each SearchHit
 * to the writer. ScrollIterator runs the first search in its constructor and fetches the next
 * scroll page only when the current page is used up. The client and the writer are both destroyed
 * in finally, whether reading succeeds or not.
 */
package com.drarenor.app.cloud.resources.indicator.sync;

import java.util.Iterator;

import lombok.SneakyThrows;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.WrapperQueryBuilder;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * es read
 */
public class ESReader extends Reader {
  private Log log = LogFactory.getLog(MongoDbReader.class);
  /**
   * Created in init and closed in destory. ScrollIterator also uses it for every search and scroll
   * request.
   */
  private RestHighLevelClient rstHighLevelClient;

  @Override
  protected void readProcess(UsageDetailsSyncContext context, Writer writer) throws Exception {
    try {
      log.info("ES readProcess start");
      // init must come before the ScrollIterator is built, because its constructor searches with
      // this client.
      init();
      String dsl = replaceSql(super.syncDataInfo.getSource().getQuery(), super.getPlaceholderMap());
      context.setReadSql(dsl);//记录日志的 原data查询方法
      WrapperQueryBuilder queryBuilder = new WrapperQueryBuilder(dsl);
      SearchRequest searchRequest = new SearchRequest(new String[]{super.syncDataInfo.getSource().getSourceTableName()});
      // Keeps the scroll context alive for 5 minutes between requests. Each later scroll call
      // renews it with the same timeout.
      Scroll scroll = new Scroll(TimeValue.timeValueMinutes(5L));
      searchRequest.scroll(scroll);
      SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
      // The size sets the number of hits per page, both for the first search and for each scroll
      // response.
      searchSourceBuilder.query(queryBuilder).size(context.getPageSize());
      searchRequest.source(searchSourceBuilder);

      // The first search runs here, so a failed query surfaces before beforWrite is called.
      Iterator<SearchHit> iterator = new ScrollIterator(searchRequest).iterator;

      writer.beforWrite(context);
      while (iterator.hasNext()) {
        writer.writeProcess(context, iterator.next());
      }
      writer.afterWrite();

      log.info("ES readProcess end");
    } finally {
      // The writer is destroyed here as well, so callers must not expect it to stay usable after
      // readProcess.
      this.destory();
      writer.destory();
    }
  }

  @Override
  void init() throws Exception {
    try {
      super.checkResource();
      ConnectionInfo connectionInfo = super.syncDataInfo.getSource().getConnectionInfo();
      log.info("sync data init ES client start");
      // An existing client is kept, so calling init again opens no second client.
      if (rstHighLevelClient == null) {
        log.info(String.format("sync data init ES url: [%s]", connectionInfo.getUrl()));
        this.rstHighLevelClient = new RestHighLevelClient(RestClient.builder(new HttpHost[]{HttpHost.create(connectionInfo.getUrl())}));
      }
      log.info("sync data init ES client end");
    } catch (Exception e) {
      log.error("sync data ES reader 校验配置参数异常");
      // The exception is rethrown after logging, so the finally block in readProcess still closes
      // the client and the writer.
      throw e;
    }
  }

  /**
   * 释放连接资源
   */
  @Override
  void destory() throws Exception {
    if (rstHighLevelClient != null) {
      rstHighLevelClient.close();
      log.info("sync data ES reader client closed! ");
    }
  }

  /**
   * Iterates over all hits across scroll pages. It holds the current page's iterator and the
   * latest scroll id.
   */
  private class ScrollIterator implements Iterator<SearchHit> {
    private String scrollId;
    Iterator<SearchHit> iterator;

    /**
     * Counts scroll requests only so that log and error messages can name which request failed.
     */
    private int i = 0;

    public ScrollIterator(SearchRequest searchRequest) throws Exception {
      SearchResponse result = null;
      try {
        result = rstHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        if (result == null) {
          throw new RuntimeException("ES reader first search data is null!");
        }
        this.scrollId = result.getScrollId();
        this.iterator = result.getHits().iterator();
      } catch (Exception e) {
        log.error("ES reader first search data error!", e);
        throw e;
      }
    }

    @Override
    @SneakyThrows
    public boolean hasNext() {
      // When the current page is used up, hasNext fetches the next one. An empty scroll page ends
      // the loop. @SneakyThrows lets the checked exceptions from scrolling pass through the
      // Iterator signature.
      return this.iterator.hasNext() || scrollNext();
    }

    @Override
    public SearchHit next() {
      // next never fetches a page itself, so it depends on hasNext having loaded one first.
      return this.iterator.next();
    }

    private boolean scrollNext() throws Exception {
      if (this.iterator == null || this.scrollId == null) {
        return false;
      }
      try {
        i++;
        SearchResponse result = null;
        SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
        Scroll scroll = new Scroll(TimeValue.timeValueMinutes(5));
        scrollRequest.scroll(scroll);
        result = rstHighLevelClient.scroll(scrollRequest, RequestOptions.DEFAULT);
        if (result == null) {
          throw new RuntimeException("ES reader" + i + " times scroll search data is null!");
        }
        // The scroll id is taken from each response, and the following request uses the newest
        // one.
        this.scrollId = result.getScrollId();
        this.iterator = result.getHits().iterator();
        return this.iterator.hasNext();
      } catch (Exception e) {
        log.error("ES reader" + i + " times scroll search data error!", e);
        throw e;
      }
    }
  }
}
