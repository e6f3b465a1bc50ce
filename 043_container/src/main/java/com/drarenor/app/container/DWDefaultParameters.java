/*
 * Named method arguments kept in insertion order and built from a map, a JSON object or single
 * puts. Whenever a map or single value is added or JSON is parsed, a reserved $id entry is removed
 * and kept as the idempotent id. getValue looks up an argument by name and converts it to the
 * target type. Values that already fit the declared type, including a first-element check for List
 * and Map generics, are returned as they are; others are written to JSON with Gson and read back
 * as the target type.
 */
package com.drarenor.app.container;

import com.drarenor.app.json.DWJsonConfig;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 預設Method參數
 *
 */
public class DWDefaultParameters extends DWParameters {	
	/**
	 * Key removed from the arguments and stored as the idempotent id; a null value under it sets
	 * the id to null.
	 */
	private static final String KEY_IDEMPOTENT_ID = "$id";
	
	/**
	 * Method參數清單
	 */
	protected Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public DWDefaultParameters() {
		
	}
	
	protected Gson getGson() {
		return DWGsonProvider.getGson();
	}
	
	/**
	 * 建構子
	 *
	 * @param source The initial map.
	 */
	public DWDefaultParameters(Map<String, Object> source) {
		// Goes through putAll, so a null source leaves the arguments empty and a $id entry is
		// extracted.
		putAll(source);
	}

	/**
	 * 透過Gson來初始化，並將內容物放置物件參數中
	 *
	 * @param jsonString 參數JSON內容物
	 */
	public DWDefaultParameters(String jsonString) {
		initialize(jsonString);
	}

	/**
	 * 將新的參數清單內容放到物件參數清單中
	 *
	 * @param sourceMap 新的參數清單
	 */
	public void putAll(Map<String, Object> sourceMap) {
		if (sourceMap == null)
			return;
		this.parameters.putAll(sourceMap);
		initIdempotentId();
	}

	/**
	 * Copies the other object's entries without running $id extraction, and does not copy its
	 * idempotent id.
	 */
	public void putAll(DWDefaultParameters parameters) {
		if (parameters == null)
			return;
		this.parameters.putAll(parameters.parameters);
	}

	public void put(String name, Object value) {
		this.parameters.put(name, value);
		initIdempotentId();
	}

	public Object remove(String name) {
		return this.parameters.remove(name);
	}

	@Override
	public Integer getCount() {
		return this.parameters.size();
	}

	@Override
	public String[] getNames() {
		// Names come out in insertion order because the backing map is a LinkedHashMap.
		String[] names = new String[this.parameters.size()];
		this.parameters.keySet().toArray(names);
		return names;
	}

	@Override
	public Object getValue(String parameterName, Class<?> parameterType) throws Exception {
		Object value = this.parameters.get(parameterName);
        return convertValueType(value, parameterType);
	}

	@Override
	public Object getValue(Parameter methodParameter) throws Exception {
	    // Looks up by reflected parameter name; passing the generic type lets List and Map element
	    // types take part in conversion.
	    Object value = this.parameters.get(methodParameter.getName());
        return convertValueType(value, methodParameter.getType(), methodParameter.getParameterizedType());
	}
	
	

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("DWDefaultParameters@[");
		s.append(parameters.toString()).append("]");
		return s.toString();
	}

	/**
	 * 透過Gson來初始化，並將內容物放置物件參數中
	 *
	 * @param jsonString 參數JSON內容物
	 */
	protected void initialize(String jsonString) {
		if ((jsonString == null) || (jsonString.isEmpty()))
			return;
		// Gson replaces the whole map, discarding earlier entries; a JSON literal null yields
		// null, which is replaced by an empty map.
		parameters = getGson().fromJson(jsonString, new TypeToken<LinkedHashMap<String, Object>>() {
		}.getType());
		if (parameters == null) {
			parameters = new LinkedHashMap<String, Object>();
		}
		initIdempotentId();
	}
	
	private void initIdempotentId() {
		if(parameters.containsKey(KEY_IDEMPOTENT_ID)) {			
			Object id = parameters.remove(KEY_IDEMPOTENT_ID);
			if(id != null) {
				this.setIdempotentId(id.toString());
			}else {
				this.setIdempotentId(null);
			}
		}
	}

    protected Object convertValueType(Object value, Class<?> newType) throws Exception {
		return convertValueType(value, newType, null);
	}
	
	/**
	 * Only the first element is checked as a sample of the list; a null or empty list is accepted.
	 */
	private boolean isAssignableFromMethodSignatureList(List<?> list, Type itemActualType) {
        if (list == null || list.isEmpty())
            return true;
        Object firstItem = list.get(0);
        return canPassGsonTypeCasting(firstItem, itemActualType);
    }
    
    private boolean isAssignableFromMethodSignatureMap(Map<?, ?> map, Type keyActualType, Type valueActualType) {
    	boolean keyAssignable = false;
        if (map == null || map.size()==0){
        	return true;
        }
        // Likewise checks only the first entry's key and then its value.
        Map.Entry<?, ?> item = map.entrySet().iterator().next();
        Object key = item.getKey();
        keyAssignable = canPassGsonTypeCasting(key, keyActualType);
        if(!keyAssignable) {
        	return false;
        }        
        Object value = item.getValue();                
        return canPassGsonTypeCasting(value, valueActualType);
    }
    
    private boolean isAssignableFromGenericType(Object value, ParameterizedType parameterizedType){
    	boolean assignable=false;
    	Type rawType = parameterizedType.getRawType();    	
    	if (rawType instanceof Class<?> ){
    		Class<?> newClazz = (Class<?>)rawType; 
    		// A value whose class does not fit the raw type fails at once; a fitting raw type that
    		// is neither List nor Map still returns false, which forces the JSON round trip.
    		if (!newClazz.isAssignableFrom(value.getClass())){
    			return false;
    		}
            if (List.class.isAssignableFrom(newClazz)) {            	
               assignable = isAssignableFromMethodSignatureList((List<?>) value, parameterizedType.getActualTypeArguments()[0]);               
            	
            }
            else if (Map.class.isAssignableFrom(newClazz)) {
               assignable = isAssignableFromMethodSignatureMap( (Map<?,?>)value,parameterizedType.getActualTypeArguments()[0], parameterizedType.getActualTypeArguments()[1]);
            	
            }   
    	}
    	return assignable;
    }
    
    /**
     * Null values and wildcard types always pass. A plain class passes when the value's class is
     * assignable to it, e.g. a Double value fits Number but not int.
     */
    private boolean canPassGsonTypeCasting(Object value, Type parameterType){
    	if(value == null)return true;
    	boolean isAssignable=false;
    	if (parameterType instanceof Class<?>) {
    		isAssignable = 	 (((Class<?>) parameterType).isAssignableFrom(value.getClass()));
    	}         
        else if (parameterType instanceof ParameterizedType) {        	        	
        	isAssignable = isAssignableFromGenericType(value,(ParameterizedType)parameterType);
        }
        else if  (parameterType instanceof WildcardType){
        	return true;
        }
        return isAssignable;
    }
	
	@SuppressWarnings({ "unused", "unchecked" })
	protected Object convertValueType(Object value, Class<?> newType, Type parameterType) throws Exception {
		if (value == null) {
			if (newType.isPrimitive())
				throw new Exception("primitive type can not convert from null!");
			return null;
		}
        
		// Example: a JSON-parsed number arrives as a Double. For a Double parameter it is returned
		// unchanged; for an int parameter it fails this test and is written to JSON and parsed
		// back by Gson.
		if (canPassGsonTypeCasting(value, parameterType==null? newType:parameterType)) {
            return value;
        }

		// A String value is taken as JSON text without quoting. The String branch below is reached
		// only for non-String values, e.g. a map {a=x} for a String parameter returns {"a":"x"}.
		String json = (value instanceof String) ? value.toString() : getGson().toJson(value);
        if (newType == String.class) {
            return json;
        }		
		
		
		
		Object newTypeValue = null;
		if(parameterType==null){
			newTypeValue = getGson().fromJson(json, newType);							
		}
		else{
			// The JSON text is empty only when the value was an empty String, and then nothing is
			// parsed.
			if (!json.isEmpty()){
				newTypeValue = getGson().fromJson(json, parameterType);
			}
			else {				
				// 空字串對應到基本型別時，給予預設值
				if(DWJsonConfig.getDeserializeEmptyStrToNull()==true){
					List<Type> primitiveTypes = Arrays.asList(short.class, int.class,long.class,float.class,double.class,boolean.class);
					if (primitiveTypes.contains(parameterType)){
						newTypeValue = 0;
						if (boolean.class==parameterType){
							newTypeValue=false;
						}					
					}
				}				
			}			
		}
		

		return newTypeValue;

	}

	/**
	 * Returns the live backing map, so writes through it skip $id extraction.
	 */
	public Map<String, Object> getPararmeters() {
		return parameters;
	}

}
