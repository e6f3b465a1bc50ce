/*
 * Maps a direction and a database type, both compared case-insensitively with the enum names, to a
 * new reader or writer instance.
 */
package com.drarenor.app.cloud.resources.indicator.sync;

public class SyncFactory {

    public enum DbType {
        MYSQL ,MONGODB
    }

    public enum RwType {
        READ , WRITE
    }

    public static BaseSync getBaseSync( String rwType ,String dbType ) throws Exception {
        // Reading is offered for MYSQL and MONGODB, writing only for MYSQL. So ("write",
        // "mongodb") throws RuntimeException, and so does any unknown direction or type, including
        // null.
        if(RwType.READ.name().equalsIgnoreCase(rwType)){
            if(DbType.MYSQL.name().equalsIgnoreCase(dbType)){
                return new MysqlReader();
            }else if(DbType.MONGODB.name().equalsIgnoreCase(dbType)){
                return new MongoDbReader();
            }else {
                throw new RuntimeException("暂时不支持【" + dbType + "】读取");
            }
        }else if(RwType.WRITE.name().equalsIgnoreCase(rwType)){
            if(DbType.MYSQL.name().equalsIgnoreCase(dbType)){
                return new MysqlWrite();
            }else {
                throw new RuntimeException("暂时不支持【" + dbType + "】写入");
            }
        }else {
            throw new RuntimeException("rwType 不合法");
        }
    }

}
