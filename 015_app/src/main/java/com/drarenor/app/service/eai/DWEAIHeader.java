/*
 * Describes an EAI service identified by a non-empty service id and bound to exactly one mapping
 * method, which is set once after construction. getDWMethods exposes only that method, keyed by
 * its name, and fails until it is set. Equality and hashing use only the service id, so headers
 * with the same id but different module or type are equal.
 */
package com.drarenor.app.service.eai;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DWEAIHeader extends DWHeader{
	
	private String eaiServiceId;
	private DWMethod mappingMethod;
	private boolean isCallback;
	
	
	public DWEAIHeader(String moduleName, String eaiServiceId, Class<?> serviceType) {
		super(moduleName, serviceType);
		
		if(eaiServiceId == null || eaiServiceId.isEmpty()) {
			throw new IllegalArgumentException("eaiServiceId is null or empty!");	
		}
		
		this.eaiServiceId = eaiServiceId;
	}
	
	public String getEAIServiceId() {
		return this.eaiServiceId;
	}
	
	protected void setMappingMethod(Method method, boolean isCallback) {
		// A null method throws NullPointerException before any state changes.
		Objects.requireNonNull(method);
		// The mapping is write-once, so a second call fails and keeps the first method.
		if(this.mappingMethod != null) {
			throw new IllegalStateException("mapping method is already exist!");
		}
		this.mappingMethod = this.createDWMethod(method);
		this.isCallback = isCallback;
	}
	
	public boolean isCallback() {
		return this.isCallback;
	}
	
	public DWMethod getMappingMethod() {
		return this.mappingMethod;
	}

	 
	@Override
	public Map<String, List<DWMethod>> getDWMethods() {
		
		// Callers must set the mapping method before asking for methods.
		if(this.mappingMethod == null) {
			throw new IllegalStateException("mapping method not set yet!");
		}
		
		Map<String, List<DWMethod>> dwMethods = new HashMap<>();
		List<DWMethod> methodList = new ArrayList<>();
		methodList.add(this.mappingMethod);
		
		dwMethods.put(this.mappingMethod.getMethodName(), methodList);
		
		return dwMethods;
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		
		// The constructor rejects null ids, so the result is always 31 plus the id's hash.
		result = prime * result + ((this.eaiServiceId == null) ? 0 : this.eaiServiceId.hashCode());
		
		return result;
	}

	@Override
	public boolean equals(Object comparedObject) {
		if (!(comparedObject instanceof DWEAIHeader)) {
			return false;
		}
		
		DWEAIHeader comparedHeader = (DWEAIHeader) comparedObject;
		
		// The id is never null after construction, so it can be dereferenced without a check.
		return this.eaiServiceId.equals(comparedHeader.getEAIServiceId());
	}
}
