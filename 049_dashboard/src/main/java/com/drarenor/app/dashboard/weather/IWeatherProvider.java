/*
 * Contract for a class that returns weather data from a base URL.
 */
package com.drarenor.app.dashboard.weather;

/**
 * Weather 提供者 interface
 */
public interface IWeatherProvider {

    Object getData(String queryString) throws Exception;

    void setBaseUrl(String baseUrl);
    
}
