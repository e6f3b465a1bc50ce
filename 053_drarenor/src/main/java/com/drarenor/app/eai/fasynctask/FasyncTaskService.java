/*
 * Stores asynchronous tasks in MongoDB, keyed by taskId and by the host that queued them, so a
 * host can find the tasks it has not yet started. insertFasyncTask saves a task as waiting under
 * the caller's host name, updateFasyncTask marks it running, deleteFasyncTask removes it, and
 * getWaitingFasyncTasks returns one host's waiting tasks. All of them reach the collection through
 * getAsyncTaskCollection, which creates it with its indexes on first use. The database name and
 * expiry span are read from the Environment on each call.
 */
package com.drarenor.app.eai.fasynctask;

import com.drarenor.app.eai.util.InstanceUtil;
import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class FasyncTaskService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FasyncTaskService.class);

    private static final String MONGO_DB_COLLECTION_NAME = "dw_async_task";
    private static final String ASYNC_TASK_STATUS_WAITING = "waiting";
    private static final String ASYNC_TASK_STATUS_RUNNING = "running";

    private MongoClient mongoClient;

    private Environment environment;

    public FasyncTaskService(MongoClient mongoClient, Environment environment){
        this.mongoClient = mongoClient;

        this.environment = environment;
    }

    /**
     * Records the task against the host name of the machine making the call, so only that host's
     * no-argument getWaitingFasyncTasks() will later list it.
     */
    public void insertFasyncTask(String taskId, String tenantId, Map<String,Object> requestHeader, String requestBody){

        LOGGER.debug("task id=" + taskId);
        String instanceName = InstanceUtil.getInstanceName();
        LOGGER.debug("instance name="+instanceName);
        LOGGER.debug("task status="+ASYNC_TASK_STATUS_WAITING);
        LOGGER.debug("tenant id=" + tenantId);
        LOGGER.debug("request headers="+requestHeader);
        LOGGER.debug("request body="+requestBody);

        addAsyncTask(taskId,instanceName,ASYNC_TASK_STATUS_WAITING,tenantId,requestHeader,requestBody);
    }

    /**
     * Moving the status to running drops the task from every later waiting-task query; the
     * document itself stays until it is deleted or expires.
     */
    public void updateFasyncTask(String taskId){
        LOGGER.debug("task id=" + taskId);
        updateAsyncTask(taskId);
    }

    public void deleteFasyncTask(String taskId){
        LOGGER.debug("task id=" + taskId);
        deleteAsyncTask(taskId);
    }

    public List<FasyncTaskVo> getWaitingFasyncTasks(){
        String instanceName = InstanceUtil.getInstanceName();
        return getWaitingFasyncTasks(instanceName);
    }

    public List<FasyncTaskVo> getWaitingFasyncTasks(String instanceName){

        MongoCollection<Document> collection = getAsyncTaskCollection();

        Bson condition = Filters.and(
                Filters.eq("instanceName",instanceName),
                Filters.eq("taskStatus",ASYNC_TASK_STATUS_WAITING));

        FindIterable<Document> findIterable = collection.find(condition);

        MongoCursor<Document> mongoCursor = findIterable.iterator();

        List<FasyncTaskVo> fasyncTaskVos = new ArrayList<>();
        while (mongoCursor.hasNext()){
            FasyncTaskVo fasyncTaskVo = new FasyncTaskVo();

            Document document = mongoCursor.next();

            // Each result gets only the request header and body from this nested map, which
            // addAsyncTask writes; the casts rely on them having been stored as a map and a
            // string.
            Map<String,Object> taskContext = document.get("taskContext",Map.class);

            Map<String,Object> requestHeader = (Map<String,Object>)taskContext.get("requestHeader");

            String requestBody = (String)taskContext.get("requestBody");

            fasyncTaskVo.setRequestHeader(requestHeader);
            fasyncTaskVo.setRequestBody(requestBody);

            fasyncTaskVos.add(fasyncTaskVo);
        }


        return fasyncTaskVos;

    }

    /**
     * Works as an upsert by taskId: the count decides between reassigning an existing task and
     * inserting a new one.
     */
    private void addAsyncTask(String taskId, String instanceName, String taskStatus,String tenantId,Map<String,Object> requestHeader,String requestBody){

        MongoCollection<Document> collection = getAsyncTaskCollection();

        long expireAfter = getExpireAfter();

        Bson condition = Filters.and(Filters.eq("taskId", taskId));

        long count = collection.countDocuments(condition);

        // For a taskId already stored only instanceName changes, so status, tenant, context and
        // expireAt keep their first values and the new header and body are dropped.
        if(count > 0) {
            Bson update = Updates.set("instanceName",instanceName);
            collection.updateOne(condition, update);

        }else{
            Map<String,Object> taskContext = new HashMap<>();
            taskContext.put("requestHeader",requestHeader);
            taskContext.put("requestBody",requestBody);

            // expireAt is the insert time plus the configured span; with the default of 14 days it
            // lies 1,209,600,000 ms ahead, and the TTL index on this field applies to it.
            Document document = new Document("taskId", taskId)
                    .append("instanceName",instanceName)
                    .append("taskStatus", taskStatus)
                    .append("tenantId",tenantId)
                    .append("taskContext",taskContext)
                    .append("expireAt", new Date(System.currentTimeMillis() + expireAfter));

            collection.insertOne(document);
        }

    }

    private void updateAsyncTask(String taskId){

        MongoCollection<Document> collection = getAsyncTaskCollection();

        Bson condition = Filters.and(Filters.eq("taskId", taskId));
        Bson update = Updates.set("taskStatus",ASYNC_TASK_STATUS_RUNNING);

        collection.updateOne(condition, update);;

    }

    private void deleteAsyncTask(String taskId){
        MongoCollection<Document> collection = getAsyncTaskCollection();
        Bson condition = Filters.and(Filters.eq("taskId", taskId));
        collection.deleteOne(condition);
    }

    /**
     * Lists the database's collections on every call. The collection and both indexes are made
     * only when the name is missing, so a later change to the expiry property affects expireAt of
     * new documents but not the existing index's expiry option.
     */
    private MongoCollection<Document> getAsyncTaskCollection() {

        MongoDatabase database = getMongoDatabase();

        List<String> collectionNameList = database.listCollectionNames().into(new ArrayList<>());

        long expireAfter = getExpireAfter();

        if(!collectionNameList.contains(MONGO_DB_COLLECTION_NAME)){
            database.createCollection(MONGO_DB_COLLECTION_NAME);

            MongoCollection<Document> collection = database.getCollection(MONGO_DB_COLLECTION_NAME);
            IndexOptions indexOptions = new IndexOptions().expireAfter(expireAfter, TimeUnit.MILLISECONDS);

            collection.createIndex(new Document("expireAt", 1), indexOptions);
            collection.createIndex(Indexes.ascending("taskId"));
        }

        return database.getCollection(MONGO_DB_COLLECTION_NAME);
    }

    private MongoDatabase getMongoDatabase(){
        String databaseName = environment.getProperty("fasyncMongoDatabaseName");

        MongoDatabase database = mongoClient.getDatabase(databaseName);
        return database;
    }

    private long getExpireAfter(){
        // The property is a whole number of days, with a default of 14; a non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        String expireAfterString = environment.getProperty("fasyncMongoExpireAfter", "14");

        // One day is 86,400,000 ms, which fits an int; the product is taken in long, so 14 days
        // gives 1,209,600,000.
        long expireAfter = Long.valueOf(expireAfterString) * (24*60*60*1000);

        return expireAfter;
    }

}
