/*
 * Builds JDK dynamic proxies that send every call to a caller-supplied InvocationHandler and
 * always list DWService among their interfaces. The service-based overloads start from the
 * interfaces the service's class declares directly, append DWService when it is not one of them,
 * then append any extra interfaces in list order. The remote-interface overload pairs one given
 * interface with DWService. getDWProfileDerivedInterface picks the first directly declared
 * interface that is DWService or extends it.
 */
package com.drarenor.app.module.utils;

import com.drarenor.app.service.DWService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

public final class DWProxyUtils
{
    /**
     * Package-private, so code outside this package reaches only the static methods.
     */
    DWProxyUtils()
    {}
    
    public static Object createProxy(DWService service, InvocationHandler handler)
    {
        return createProxy(service, null, handler);
    }
    
    public static Object createProxy(DWService service, List<Class<?>> extraSupportInterfaces, InvocationHandler handler)
    {
        Object targetProxy = null;
        
        // Proxy.newProxyInstance throws IllegalArgumentException if any interface, extras
        // included, is not visible from this loader or is listed twice.
        ClassLoader classLoader = service.getClass().getClassLoader();
        Class<?>[] interfaces = getProxyInterfaces(service);
        
        if (extraSupportInterfaces != null && !extraSupportInterfaces.isEmpty())
        {
            int extraSize = extraSupportInterfaces.size();
            int extraInterfaceIndex = interfaces.length;
            // Example: two service interfaces plus one extra give an array of length 3, with the
            // extra written at index 2.
            Class<?>[] allInterfaces = Arrays.copyOf(interfaces, interfaces.length + extraSize);
            
            for (Class<?> interfaceClass : extraSupportInterfaces)
            {
                allInterfaces[extraInterfaceIndex++] = interfaceClass;
            }
            
            interfaces = allInterfaces;
        }
        
        targetProxy = Proxy.newProxyInstance(classLoader, interfaces, handler);
        
        return targetProxy;
    }
    
    public static Object createProxy(Class<?> remoteInterface, InvocationHandler handler)
    {
        Object targetProxy = null;
        
        ClassLoader classLoader = remoteInterface.getClassLoader();
        Class<?>[] interfaces = new Class[] {remoteInterface,DWService.class};
        targetProxy = Proxy.newProxyInstance(classLoader, interfaces, handler);
        
        return targetProxy;
    }
    
    public static Class<?> getDWProfileDerivedInterface(Class<?> clazz)
    {
        Class<?> interfaceClass = null;
        
        // 找出繼承自 DWService 的 Interface (取第一個符合者)
        Class<?>[] interfaces = clazz.getInterfaces();
        // getInterfaces lists only interfaces declared directly on clazz, in declaration order,
        // and null is returned when none match.
        for (Class<?> i : interfaces)
        {
            if (DWService.class.isAssignableFrom(i))
            {
                interfaceClass = i;
                break;
            }
        }
        
        return interfaceClass;
    }
    
    private static Class<?>[] getProxyInterfaces(DWService service)
    {
        Class<?>[] ownerInterfaces = service.getClass().getInterfaces();
        boolean foundDWProfileInterface = false;
        Class<?>[] proxyInterfaces;
        
        for(Class<?> i : ownerInterfaces){
            // Identity check, so a class implementing only a subinterface of DWService still gets
            // DWService appended, e.g. [SomeService] becomes [SomeService, DWService].
            if(i == DWService.class){
                foundDWProfileInterface = true;
                break;
            }
        }
        
        if(foundDWProfileInterface){
            proxyInterfaces = ownerInterfaces;
        }else{
            proxyInterfaces = Arrays.copyOf(ownerInterfaces, ownerInterfaces.length+1);
            proxyInterfaces[ownerInterfaces.length]=DWService.class;
        }
        
        return proxyInterfaces;
    }
}
