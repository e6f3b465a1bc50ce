/*
 * Reports each running host of an application to a MongoDB collection as a heartbeat and reads
 * those records back. startUp launches a background thread that calls report every reportFrequency
 * milliseconds. report derives the host and group names, and persistentServiceInstance either
 * refreshes the stored checkTime or inserts a new record. getServiceInstances lists all records
 * for the configured appId and deleteServiceInstance removes one. Every access goes through
 * getCollection, which creates the collection and its compound index on first use.
 */
package com.drarenor.app.eai.serviceinstance;

import com.drarenor.app.eai.util.InstanceUtil;
import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/*
* ServiceInstanceService
* 每分钟记录（更新）当前实例至mongodb
*/
public class ServiceInstanceService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceInstanceService.class);

    private static final String MONGO_DB_COLLECTION_NAME = "dw_service_instance_state";
    private MongoClient mongoClient;
    private Environment environment;

    /**
     * Read from the appId property; it scopes both the heartbeat records and getServiceInstances.
     */
    private String appId;
    /**
     * Milliseconds between reports, from dap.eai.service-instance.report.frequency with a default
     * of 60000; parseInt throws at construction on a non-numeric value.
     */
    private int reportFrequency;

    public ServiceInstanceService(Environment environment,MongoClient mongoClient) {

        this.environment = environment;

        appId = appId = environment.getProperty("appId");
        reportFrequency = Integer.parseInt(environment.getProperty("dap.eai.service-instance.report.frequency","60000"));

        this.mongoClient = mongoClient;
    }

    /**
     * Each call starts another reporting thread, and the first report happens only after one full
     * period has passed.
     */
    public void startUp(){
        ServiceInstanceThread serviceInstanceThread = new ServiceInstanceThread(this,"dap-eai-service-instance");
        serviceInstanceThread.start();
    }

    public void report(){

        LOGGER.debug("ServiceInstanceService report...");

        LOGGER.debug("appId="+appId);

        String instanceName = InstanceUtil.getInstanceName();
        LOGGER.debug("instanceName="+instanceName);

        String groupName = parseGroupName(instanceName);
        LOGGER.debug("groupName="+groupName);

        Date checkTime = new Date();
        LOGGER.debug("checkTime="+checkTime);

        persistentServiceInstance(appId,instanceName,groupName,checkTime);
    }

    /**
     * Upsert keyed on appId plus instanceName: an existing record only gets a new checkTime, so
     * groupName keeps the value from the first insert.
     */
    private void persistentServiceInstance(String appId, String instanceName, String groupName, Date checkTime){

        MongoCollection<Document> collection = getCollection();

        //最外层的and表示多条件查询：同时满足appId和instanceName
        Bson condition = Filters.and(
                Filters.eq("appId",appId),
                Filters.eq("instanceName",instanceName));

        long count = collection.countDocuments(Filters.and(
                Filters.eq("appId",appId),
                Filters.eq("instanceName",instanceName)
        ));

        if(count > 0){

            Bson update = Updates.set("checkTime",checkTime);

            collection.updateOne(condition, update);

        }else{
            Document document = new Document("appId", appId)
                    .append("instanceName", instanceName)
                    .append("groupName", groupName)
                    .append("checkTime", checkTime);

            collection.insertOne(document);
        }

    }

    /**
     * Returns every record for this appId however old its checkTime is, so callers judge liveness
     * from checkTime themselves; an empty list means no records.
     */
    public List<ServiceInstanceVo> getServiceInstances(){

        MongoCollection<Document> collection = getCollection();

        Bson condition = Filters.and(
                Filters.eq("appId",appId));

        //将采用这个过滤条件对collection进行查询，并且将查询到的结果和对应的迭代器返回；
        FindIterable<Document> findIterable = collection.find(condition);

        //通过元素迭代器获得查询的结果，通过返回的结果和java对象的关系映射，将其转换为符合的记录；
        MongoCursor<Document> mongoCursor = findIterable.iterator();

        List<ServiceInstanceVo> serviceInstanceVos = new ArrayList<>();

        //循环遍历导入符合条件的记录；
        while (mongoCursor.hasNext()){

            ServiceInstanceVo serviceInstanceVo = new ServiceInstanceVo();

            Document document = mongoCursor.next();

            serviceInstanceVo.setAppId(document.getString("appId"));
            serviceInstanceVo.setInstanceName(document.getString("instanceName"));
            serviceInstanceVo.setGroupName(document.getString("groupName"));
            serviceInstanceVo.setCheckTime(document.getDate("checkTime"));

            serviceInstanceVos.add(serviceInstanceVo);
        }
        return serviceInstanceVos;

    }

    /**
     * Takes appId as an argument rather than using the field, so it can remove a record of any
     * application; only the first match is deleted.
     */
    public void deleteServiceInstance(String appId, String instanceName){

        MongoCollection<Document> collection = getCollection();

        //最外层的and表示多条件查询：同时满足appId和instanceName
        Bson condition = Filters.and(
                Filters.eq("appId",appId),
                Filters.eq("instanceName",instanceName));

        collection.deleteOne(condition);

    }

    private MongoDatabase getMongoDatabase(){
        String databaseName = environment.getProperty("fasyncMongoDatabaseName");

        MongoDatabase database = mongoClient.getDatabase(databaseName);
        return database;
    }

    /**
     * The existence check runs on every call; the index on appId and instanceName is created only
     * together with the collection.
     */
    private MongoCollection<Document> getCollection() {

        MongoDatabase database = getMongoDatabase();

        List<String> collectionNameList = database.listCollectionNames().into(new ArrayList<>());

        if(!collectionNameList.contains(MONGO_DB_COLLECTION_NAME)){
            database.createCollection(MONGO_DB_COLLECTION_NAME);

            MongoCollection<Document> collection = database.getCollection(MONGO_DB_COLLECTION_NAME);

            //以appId和instanceName创建复合索引
            collection.createIndex(Indexes.compoundIndex(Indexes.ascending("appId"),
                    Indexes.ascending("instanceName")));
        }
        return database.getCollection(MONGO_DB_COLLECTION_NAME);
    }

    /**
     * A host name with exactly five dash-separated parts yields its third part as the group, so
     * svc-web-blue-7f9c-x2kq gives blue; any other shape, such as web-01, gives a.
     */
    private String parseGroupName(String instanceName){

        String groupName = "a";
        String[] instanceNameSplitByDash = instanceName.split("-");
        if(instanceNameSplitByDash.length == 5){
            groupName = instanceNameSplitByDash[2];
        }

        return groupName;
    }

    private class ServiceInstanceThread extends Thread{

        ServiceInstanceService serviceInstanceService;

        public ServiceInstanceThread(ServiceInstanceService serviceInstanceService, String threadName){
            super(threadName);
            this.serviceInstanceService = serviceInstanceService;

        }

        @Override
        public void run() {
            // The loop never ends: interruptions and runtime exceptions from report are logged and
            // the next sleep starts, so a failed report is retried one period later.
            while(true){
                try {

                    // Reads reportFrequency from the enclosing service, since this is an inner
                    // class.
                    Thread.sleep(reportFrequency);
                    serviceInstanceService.report();

                } catch (InterruptedException | RuntimeException e) {
                    LOGGER.error("ServiceInstanceService report exception",e);
                }
            }
        }
    }
}
