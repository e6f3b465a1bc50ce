/*
 * Identifies a registered service by module name, service name and implementing type. It also
 * lists that type's public methods as DWMethod wrappers grouped by method name. Equality and hash
 * code use all three values, so one type registered under two service names gives two distinct
 * headers.
 */
package com.drarenor.app.container;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 服務命名管理
 *
 */
public class DWHeader {
	/**
	 * 建構子
	 * 
	 * @param groupName   Service Module名稱
	 * @param serviceType 類別型別
	 */
	public DWHeader(String groupName, Class<?> serviceType) {
		// The service name defaults to the type's simple name, e.g. a class OrderService is
		// registered as OrderService.
		this(groupName, serviceType.getSimpleName(), serviceType);
	}

	/**
	 * 建構子
	 * 
	 * @param moduleName  Service Module名稱
	 * @param serviceName Service名稱
	 * @param serviceType 類別型別
	 */
	public DWHeader(String moduleName, String serviceName, Class<?> serviceType) {
		if (moduleName == null)
			throw new IllegalArgumentException();
		if (serviceName == null)
			throw new IllegalArgumentException();
		if (serviceType == null)
			throw new IllegalArgumentException();

		this.moduleName = moduleName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
	}

	private String moduleName = null;

	public String getModuleName() {
		return this.moduleName;
	}

	private String serviceName = null;

	public String getServiceName() {
		return this.serviceName;
	}

	private Class<?> serviceType = null;

	public Class<?> getServiceType() {
		return this.serviceType;
	}

	/**
	 * All three fields are non-null by construction, so these equals calls cannot hit a null
	 * field.
	 */
	public boolean equals(Object comparedObject) {
		if (!(comparedObject instanceof DWHeader))
			return false;

		DWHeader comparedHeader = (DWHeader) comparedObject;
		return (this.moduleName.equals(comparedHeader.moduleName) && this.serviceName.equals(comparedHeader.serviceName)
				&& this.serviceType.equals(comparedHeader.serviceType));
	}

	public int hashCode() {
		return Objects.hash(moduleName, serviceName, serviceType);
	}

	/**
	 * Builds a new map on each call from getMethods, so it includes inherited public methods, for
	 * a class also Object's, and overloads share one list under their name.
	 */
	public Map<String, List<DWMethod>> getDWMethods() {
		Map<String, List<DWMethod>> dwMethods = new HashMap<String, List<DWMethod>>();

		Method[] methodList = this.getServiceType().getMethods();
		if (methodList == null)
			throw new IllegalStateException();

		for (Method method : methodList) {
			List<DWMethod> methods = dwMethods.get(method.getName());
			if (methods == null) {
				methods = new ArrayList<DWMethod>();
				dwMethods.put(method.getName(), methods);
			}
			methods.add(this.createDWMethod(method));
		}

		return dwMethods;
	}

	/**
	 * Subclasses can override this to give getDWMethods a DWMethod subtype.
	 */
	protected DWMethod createDWMethod(Method method) {
		return new DWMethod(method);
	}
}
