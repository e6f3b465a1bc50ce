package com.drarenor.app.dao.mybatis;

/**
 * MyBatis settings of the application (prefix dap.mybatis): the package of the mapper interfaces
 * and the mapper XML locations (comma separated).
 */
public class DWMybatisProperties {

	/**
	 * No default; stays null when the setting is absent.
	 */
	private String basePackage;

	/**
	 * Default matches mapper XML files at any depth under mapper/ in every class path entry, jars
	 * included.
	 */
	private String mapperLocations = "classpath*:mapper/**/*.xml";

	public String getBasePackage() {
		return basePackage;
	}

	public void setBasePackage(String basePackage) {
		this.basePackage = basePackage;
	}

	public String getMapperLocations() {
		return mapperLocations;
	}

	public void setMapperLocations(String mapperLocations) {
		this.mapperLocations = mapperLocations;
	}

	@Override
	public String toString() {
		return "DWMybatisProperties [basePackage=" + basePackage + ", mapperLocations=" + mapperLocations + "]";
	}
}
