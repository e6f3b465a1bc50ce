/*
 * Extends Spring Boot's Mongo properties with per-pool settings and builds the connection uri from
 * them. Builder.determineUri chooses the strategy. If cluster is non-null, the uri is always
 * rebuilt from it. Otherwise a configured uri is kept as it is, and if there is none, the uri is
 * assembled from host, port, additional hosts and query options. Both builders set the uri on the
 * instance they are given and return that same instance.
 */
package com.drarenor.app.autoconfigure.properties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.util.StringUtils;

public class DWMongodbProperties extends MongoProperties {

    /**
     * Query option prefixes that determineOptionsUnderHost combines with configured values.
     */
    private static final String OPTIONS_REPLICASET = "replicaSet=";
    private static final String OPTIONS_AUTHSOURCE = "authSource=";
	
	private DWMongodbConnectionPoolProperties connectionPool;

	private DWMongodbTransactionProperties transaction;

	private DWMongodbDocumentProperties document;

	/**
	 * In cluster mode, type becomes the uri scheme and cluster the host part; the registrar
	 * requires either both or neither.
	 */
	private String type;

	private String cluster;
	
	
	/**
	 * Query string appended after a ? in cluster mode, e.g. w=majority.
	 */
	private String args;

	public DWMongodbConnectionPoolProperties getConnectionPool() {
		return connectionPool;
	}

	public void setConnectionPool(DWMongodbConnectionPoolProperties connectionPool) {
		this.connectionPool = connectionPool;
	}

	public DWMongodbTransactionProperties getTransaction() {
		return transaction;
	}

	public void setTransaction(DWMongodbTransactionProperties transaction) {
		this.transaction = transaction;
	}

	public DWMongodbDocumentProperties getDocument() {
		return document;
	}

	public void setDocument(DWMongodbDocumentProperties document) {
		this.document = document;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCluster() {
		return cluster;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
	}
	
	/**
	 * 處理MongoProperties 常用的MONGODB連接資訊參數處理
	 */
    public static class Builder {

        /**
         * The cluster check comes first, so a cluster setting replaces any uri that was configured
         * directly.
         */
        public static DWMongodbProperties determineUri(DWMongodbProperties dwMongodbProperties) {
            if (dwMongodbProperties.getCluster() != null) {
                return determineUriUnderCluster(dwMongodbProperties);
            }
            
            if (dwMongodbProperties.getUri() != null) {
                return dwMongodbProperties;
            }
            
            return determineUriUnderHost(dwMongodbProperties);
        }
        
        /**
        *
        * 依MongoProperties結構來決定默認URI
        * 
	     */
	    private static DWMongodbProperties determineUriUnderCluster(DWMongodbProperties dwMongodbProperties) {
	        StringBuilder uri = new StringBuilder();
	        uri.append(dwMongodbProperties.getType());
	        uri.append("://");
	        if (dwMongodbProperties.getUsername() != null) {
	            uri.append(dwMongodbProperties.getUsername());
	            uri.append(":");
	            if (dwMongodbProperties.getPassword() != null) {
	            	uri.append(dwMongodbProperties.getPassword());
	            }
	            uri.append("@");
	        }
	        uri.append(dwMongodbProperties.getCluster());
	        uri.append("/");
	        uri.append(dwMongodbProperties.getDatabase());
	        // Null or empty args add no ?, so the uri ends at the database name.
	        if (dwMongodbProperties.getArgs() != null && !"".equals(dwMongodbProperties.getArgs())) {
	        	uri.append("?");
		        uri.append(dwMongodbProperties.getArgs());
	        }
	        
	        // Overwrites any existing uri with the built one.
	        dwMongodbProperties.setUri(uri.toString());
	        return dwMongodbProperties;
	    }
        
        /**
        *
        * 依MongoProperties結構來決定默認URI
        * 
	     */
	    private static DWMongodbProperties determineUriUnderHost(DWMongodbProperties dwMongodbProperties) {
	        StringBuilder uri = new StringBuilder();
	        uri.append(dwMongodbProperties.getProtocol());
	        uri.append("://");
	        if (dwMongodbProperties.getUsername() != null) {
	            uri.append(dwMongodbProperties.getUsername());
	            uri.append(":");
	            if (dwMongodbProperties.getPassword() != null) {
	            	uri.append(dwMongodbProperties.getPassword());
	            }
	            uri.append("@");
	        }
	        // An unset host becomes localhost, and the port is appended only when it is set.
	        uri.append((dwMongodbProperties.getHost() != null) ? dwMongodbProperties.getHost() : "localhost");
	        if (dwMongodbProperties.getPort() != null) {
	            uri.append(":");
	            uri.append(dwMongodbProperties.getPort());
	        }
	        // Additional hosts follow the primary, joined by commas, e.g.
	        // localhost:27017,h2:27018.
	        if (dwMongodbProperties.getAdditionalHosts() != null) {
	            uri.append(",");
	            uri.append(String.join(",", dwMongodbProperties.getAdditionalHosts()));
	        }
	        uri.append("/");
	        // The database name comes from the inherited getMongoClientDatabase.
	        uri.append(dwMongodbProperties.getMongoClientDatabase());
	        
	        // All options are joined with & after a single ?, and an empty list adds no ?.
	        List<String> options = determineOptionsUnderHost(dwMongodbProperties);
	        if (!options.isEmpty()) {
	            uri.append("?");
	            uri.append(String.join("&", options));
	        }
	        
	        dwMongodbProperties.setUri(uri.toString());
	        return dwMongodbProperties;
	    }
	    
        /**
        *
        * 依MongoProperties結構來決定URI參數
        * 
	     */
	    private static List<String> determineOptionsUnderHost(DWMongodbProperties dwMongodbProperties) {
	        // Options keep this order: replicaSet, then authSource, then connection-pool settings;
	        // authSource is added only when a username is also set.
	        List<String> options = new ArrayList<>();
	        if (StringUtils.hasText(dwMongodbProperties.getReplicaSetName())) {
	            options.add(OPTIONS_REPLICASET + dwMongodbProperties.getReplicaSetName());
	        }
	        if (dwMongodbProperties.getUsername() != null && dwMongodbProperties.getAuthenticationDatabase() != null) {
	            options.add(OPTIONS_AUTHSOURCE + dwMongodbProperties.getAuthenticationDatabase());
	        }
	        if (dwMongodbProperties.getConnectionPool() != null) {
	        	// The pool settings string is split on & and each piece is added unchanged; for
	        	// example maxPoolSize=50&minPoolSize=5 yields two options.
	        	String[] settings = dwMongodbProperties.getConnectionPool().getSettings().split("&");
	        	for (String setting : settings) {
	        		options.add(setting);
	        	}
	        }
	        return options;
	    }
	    
    }
    
	
	
}
