package com.drarenor.app.registry;

/**
 * DOClever service
 */
public interface IDOCleverService {

	/**
	 * 取得doclever project 清單
	 * 
	 * @return
	 */
	String getProjectList(String teamId);

	/**
	 * 取得doclever Api清單
	 * 
	 * @param projectId
	 * @return
	 */
	String getAllAPIList(String projectId);

	/**
	 * 取得doclever Api清單
	 * 
	 * @param projectId
	 * @param versionId
	 * @return
	 */
	String getAllAPIList(String projectId, String versionId);

	/**
	 * 取得 版本清單
	 * 
	 * @param projectId
	 * @return
	 */
	String getVersionList(String projectId, int page);

	/**
	 * 取得 api info
	 * 
	 * @param serviceId
	 * @return
	 */
	String getAPIItemInfo(String serviceId);

	/**
	 * 取得 api info
	 * 
	 * @param serviceId
	 * @return
	 */
	String getAPIItemInfo(String serviceId, String versionId);

}
