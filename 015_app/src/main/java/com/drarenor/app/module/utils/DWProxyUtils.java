/*
 * Builds JDK dynamic proxies that always implement DWService and route every call to the given
 * handler. For a service instance, the proxy takes the interfaces its class directly declares,
 * adds DWService if it is not among them, and appends any extra interfaces, all under the
 * service's class loader. For a bare interface, the proxy implements that interface plus
 * DWService. getDWProfileDerivedInterface finds a class's first direct interface that is DWService
 * or a subtype of it.
 */
package com.drarenor.app.module.utils;

import com.drarenor.app.service.DWService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * container 动态生成类工具
 *
 */
public final class DWProxyUtils {

	/**
	 * Package-private, so code outside this package cannot create instances.
	 */
	DWProxyUtils(){
	}
	
	/**
	 * 根据传入的声明该进行反射行为的类与对应的调用处理，返回一个类的实例
	 *  **只适用于DWService实作类的情境
	 * @param service 指定需进行反射行为的target(此target必须实作DWService interface) 
	 * @param handler 指定反射行为handler
	 * @return 返回进行反射行为处理后的结果
	 */
	public static Object createProxy(DWService service, InvocationHandler handler){
		// A null extras list means the proxy implements only the service's own interfaces plus
		// DWService.
		return createProxy(service, null, handler);
	}
	
	/**
	 * 根据传入的声明该进行反射行为的类与对应的调用处理，返回一个类的实例
	 *  **只适用于DWService实作类的情境
	 * @param service  指定需进行反射行为的target(此target必须实作DWService interface) 
	 * @param extraSupportInterfaces 指定其余反射行为的target interface
	 * @param handler 指定反射行为handler
	 * @return 返回进行反射行为处理后的结果
	 */
	public static Object createProxy(DWService service, List<Class<?>> extraSupportInterfaces, InvocationHandler handler){
		Object targetProxy = null;
		ClassLoader classLoader = service.getClass().getClassLoader();
		Class<?>[] interfaces = getProxyInterfaces(service);
		
		if(extraSupportInterfaces != null && !extraSupportInterfaces.isEmpty()){
			//如果有需要额外支援的interface
			int extraSize = extraSupportInterfaces.size();
			// Extras are written after the existing entries. For example, 2 own interfaces and 1
			// extra give an array of length 3, with the extra at index 2.
			int extraInterfaceIndex = interfaces.length;
			
			Class<?>[] allInterfaces = Arrays.copyOf(interfaces, interfaces.length + extraSize);
			
			for(Class<?> interfaceClass : extraSupportInterfaces){
				allInterfaces[extraInterfaceIndex++] = interfaceClass;
			}
			interfaces = allInterfaces;
		}
		
		// Proxy rejects an interface that appears twice or that this loader cannot see, so extras
		// must not repeat the service's own interfaces.
		targetProxy = Proxy.newProxyInstance(classLoader, interfaces, handler);
		return targetProxy;
	}
	
	/**
	 * 根据传入的声明进行方法调用拦截的class与对应的handler，动态产生一个class的实例
	 * @param remoteInterface 代理需实作的interface(另会附上DWService)
	 * @param handler 指定反射行为handler
	 * @return 动态产生的代理实例
	 */
	public static Object createProxy(Class<?> remoteInterface, InvocationHandler handler){
		Object targetProxy = null;
		ClassLoader classLoader = remoteInterface.getClassLoader();
				
		// If remoteInterface is DWService itself, the array repeats it and Proxy throws
		// IllegalArgumentException.
		targetProxy = Proxy.newProxyInstance(classLoader, new Class[]{
				remoteInterface
				,DWService.class
                }, handler);
		
		return targetProxy;
	}
	
	
	public static Class<?> getDWProfileDerivedInterface(Class<?> clazz){
		Class<?> interfaceClass = null;
		
		
		// Only interfaces declared directly by clazz are checked, not those of its superclasses.
		// The result is null when none match.
		Class<?>[] interfaces = clazz.getInterfaces();
		for(Class<?> i : interfaces){
			if(DWService.class.isAssignableFrom(i)){
				interfaceClass = i;
				break;
			}
		}
		return interfaceClass;
	}
	
	/**
	 * 取得service直接实作的interface, 若其中没有DWService则另附上DWService
	 * @param service
	 * @return 代理需实作的interface
	 */
	private static Class<?>[] getProxyInterfaces(DWService service){
		Class<?>[] proxyInterfaces = null;
		// getInterfaces returns only the runtime class's direct interfaces.
		Class<?>[] ownerInterfaces = service.getClass().getInterfaces();
		
		boolean foundDWProfileInterface = false;
		
		for(Class<?> i : ownerInterfaces){
			// This is an identity check, so an interface Foo that extends DWService does not
			// count. The set {Foo} then becomes {Foo, DWService}.
			if(i == DWService.class){
				foundDWProfileInterface = true;
				break;
			}
		}
		
		if(foundDWProfileInterface){
			proxyInterfaces = ownerInterfaces;
		}else{
			proxyInterfaces = Arrays.copyOf(ownerInterfaces, ownerInterfaces.length + 1);
			proxyInterfaces[ownerInterfaces.length] = DWService.class;
		}
		
		return proxyInterfaces;
	}
	

}
