/*
 * Resolves which QueryRunner serves the current tenant in two lookups: the tenant sid from the
 * service context profile goes into dataSourceTenants to get a data source name, and that name
 * goes into dataSources to get the runner. Both maps are held as plain Objects, filled by
 * subclasses or setters, and cast to Map when used. Lookups return null unless multipleDatasouce
 * is true. Subclasses also get helpers for building data sources: parsing semicolon-separated
 * connection properties, applying pool sizes to a DBCP BasicDataSource, checking the four required
 * connection values, finding one-argument setters by reflection and converting values to a
 * setter's parameter type.
 */
package com.drarenor.app.dao.datasource;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.utils.DWTenantUtils;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DWAbstractTenantDataSource implements ITenantDataSource {


    private static final Log _log = LogFactory.getLog(DWAbstractTenantDataSource.class);
    private static final String _CLASSTAG = "[DWAbstractTenantDataSource] ";
    /**
     * Gate for the runner lookups: while false, getRunnerFromRepository and
     * getQueryRunnerFromRepository return null whatever the maps hold.
     */
    protected boolean multipleDatasouce = false;

    /**
     * Expected to be a Map from data source name to QueryRunner; it is read through an unchecked
     * cast.
     */
    protected Object dataSources;
    /**
     * Expected to be a Map from tenant sid to data source name; getDSNameFromRepository looks it
     * up with a BigInteger key.
     */
    protected Object dataSourceTenants;

    /**
     * These two column names are only used as labels in debug output in this class.
     */
    private String columnTenantSid = DWDataSourceConstants.COLUMN_TENANTSID;
    private String columnTenantDsName = DWDataSourceConstants.COLUMN_TENANTDSNAME;
    // profile key holding the IAM tenant sid
    private String iamTenantSid = DWTenantUtils.getIAMTenantSidKey();


    @Override
    public Object getRunnerFromRepository(){
        // Returns before the context profile is read at all.
        if(!multipleDatasouce)
            return null;

        // A null name from the first step gives a null runner, because
        // getQueryRunnerFromRepository skips blank names.
        QueryRunner queryRunner = (QueryRunner) getQueryRunnerFromRepository(getDSNameFromRepository());
        return queryRunner;
    }

    /**
     * Returns null when the tenant map is unset, the profile is null, the profile flag is false or
     * the profile holds no tenant sid.
     */
    public String getDSNameFromRepository()
    {
        String dsName = null;
        if(dataSourceTenants != null)
        {
            Map<String, Object> profile = DWServiceContext.getContext().getProfile();

            if(profile != null)
            {
                // A missing flag defaults to true, so tenant routing stays on unless the profile
                // turns it off; a stored value that is not a Boolean fails this cast.
                boolean isMDS = (boolean) profile.getOrDefault(DWDataSourceConstants.TENANT_DATASOURCE_ENABLE, true);

                // The sid is read as a Long and converted before lookup; BigInteger.valueOf(42L)
                // equals only a BigInteger key of 42, not a Long or Integer key of 42.
                Long tenantsid = (Long) profile.get(iamTenantSid);
                if(isMDS && tenantsid != null)
                    dsName = (String) ((Map)dataSourceTenants).get(BigInteger.valueOf(tenantsid));

                _log.debug(_CLASSTAG +columnTenantSid+"="+tenantsid+", " + columnTenantDsName + "="+ dsName +", multipleDataSource=" + isMDS);
            } else {

                _log.debug(_CLASSTAG + "profile is null or don't contain key 'tenantSid'" + dsName);
            }

        }
        else
        {

            _log.debug(_CLASSTAG + "dataSourceTenants is null");
        }

        return dsName;
    }

    /**
     * Returns null when routing is off, the map is unset, the name is null or blank, or no entry
     * has that name.
     */
    public Object getQueryRunnerFromRepository(String dsName)
    {
        Object result = null;
        if (multipleDatasouce) {
            if(dataSources != null) {
                if(StringUtils.isNotBlank(dsName))
                {
                    result = ((Map)dataSources).get(dsName);
                    _log.debug(_CLASSTAG + "using " + dsName);
                }

            }
        }
        return result;
    }

    /**
     * Takes the tenant sid from the caller rather than the profile and uses it as the key
     * unchanged, so its type must match the map's keys; dataSourceTenants must be set, or the get
     * call throws NullPointerException.
     */
    public QueryRunner getQueryRunnerFromRepositoryByTenant(Object tenantsid)
    {
        Map<String, Object> dataSourceTenants = (Map)getDataSourceTenants();
        String dsName = (String) dataSourceTenants.get(tenantsid);
        QueryRunner queryRunner = (QueryRunner) getQueryRunnerFromRepository(dsName);
        _log.debug(_CLASSTAG + "find tenantsid="+tenantsid+", get dsname="+dsName);

        return queryRunner;
    }

    /**
     * Hands the raw string to DBCP and also parses it to apply the five pool settings directly. A
     * setting is applied only when its value is all digits, so "10" is used while " 10", "-1" or a
     * missing key is skipped. Values are parsed as int, so a maxWaitMillis beyond int range throws
     * NumberFormatException.
     */
    protected void connConfigHandle(BasicDataSource basicDataSource, String connectionProperties) {
        basicDataSource.setConnectionProperties(connectionProperties);
        Map<String,Object> connectProperMap = convertConnectionPropertiesToMap(connectionProperties);
        String initialSize = (String)connectProperMap.get(DWDataSourceConstants.CONN_INITIALSIZE);
        String maxTotal = (String)connectProperMap.get(DWDataSourceConstants.CONN_MAXTOTAL);
        String maxIdle = (String)connectProperMap.get(DWDataSourceConstants.CONN_MAXIDLE);
        String minIdle = (String)connectProperMap.get(DWDataSourceConstants.CONN_MINIDLE);
        String maxWaitMillis = (String)connectProperMap.get(DWDataSourceConstants.CONN_MAXWAITMILLIS);
        if (NumberUtils.isDigits(initialSize)) basicDataSource.setInitialSize(Integer.parseInt(initialSize));
        if (NumberUtils.isDigits(maxTotal)) basicDataSource.setMaxTotal(Integer.parseInt(maxTotal));
        if (NumberUtils.isDigits(maxIdle)) basicDataSource.setMaxIdle(Integer.parseInt(maxIdle));
        if (NumberUtils.isDigits(minIdle)) basicDataSource.setMinIdle(Integer.parseInt(minIdle));
        if (NumberUtils.isDigits(maxWaitMillis)) basicDataSource.setMaxWaitMillis(Integer.parseInt(maxWaitMillis));
    }

    /**
     * Splits on ';' and then each entry at its first '='. For example,
     * "maxTotal=20;;minIdle=2;x;a=b=c" gives {maxTotal=20, minIdle=2, a=b=c}. Empty entries,
     * entries without '=' and entries starting with '=' are dropped, and a later duplicate key
     * overwrites an earlier one. Values are not trimmed, and a null input throws.
     */
    protected Map<String, Object> convertConnectionPropertiesToMap(String connectionProperties) {
        String[] entries = connectionProperties.split(";");
        Map<String, Object> result = new HashMap<>();
        for (String entry : entries) {
            if (entry.length() > 0) {
                int index = entry.indexOf('=');
                if (index > 0){
                    String name = entry.substring(0, index);
                    String value = entry.substring(index + 1);
                    result.put(name,value);
                }

            }
        }
        return result;
    }

    /**
     * Checks the four values in order and throws DWTenantDataSourceException for the first one
     * that is null or whose toString is blank.
     */
    protected void validDataSourceBaseProperty(Object driverClassName,Object url,Object username,Object password) {
        if (Objects.isNull(driverClassName) || (StringUtils.isBlank(driverClassName.toString()))) {
            throw new DWTenantDataSourceException("DataSource property 'driverClassName' is empty.");
        }

        if (Objects.isNull(url) || (StringUtils.isBlank(url.toString()))) {
            throw new DWTenantDataSourceException("DataSource property 'url' is empty.");
        }

        if (Objects.isNull(username) || (StringUtils.isBlank(username.toString()))) {
            throw new DWTenantDataSourceException("DataSource property 'username' is empty.");
        }

        if (Objects.isNull(password) || (StringUtils.isBlank(password.toString()))) {
            throw new DWTenantDataSourceException("DataSource property 'password' is empty.");
        }
    }

    /**
     * Builds the setter name from the prefix and the capitalized property, e.g. "maxTotal" becomes
     * "setMaxTotal". It searches the runtime class's declared methods, then only its direct
     * superclass, and takes the first one-argument match; with overloads, which one is taken
     * follows getDeclaredMethods order, which is unspecified. A setter declared higher up is not
     * found and causes DWTenantDataSourceException, and an empty property name throws from
     * substring.
     */
    protected Method findSetterMethod(DataSource dataSource,String propertyName) {
        String setterName = DWDataSourceConstants.FIELD_PREFIX + propertyName.substring(0, 1).toUpperCase()
                + propertyName.substring(1);
        Method setterMethod = null;
        for (Method method : dataSource.getClass().getDeclaredMethods()) {
            if (setterName.equals(method.getName()) && method.getParameterTypes().length == 1) {
                setterMethod = method;
                break;
            }
        }

        if (Objects.isNull(setterMethod)) {
            Class<?> superClazz = dataSource.getClass().getSuperclass();
            if (!Objects.isNull((superClazz))) {
                for (Method superMethod : superClazz.getDeclaredMethods()) {
                    if (setterName.equals(superMethod.getName()) && superMethod.getParameterTypes().length == 1) {
                        setterMethod = superMethod;
                        break;
                    }
                }
            }
        }

        if (Objects.isNull(setterMethod)) {
            throw new DWTenantDataSourceException("DataSource setter method '" + setterName + "' not found.");
        }

        return setterMethod;
    }

    /**
     * Returns the value unchanged when it is null or already an instance of the target type.
     * Otherwise it converts through toString to String, Integer/int, Boolean/boolean or Long/long,
     * and any other type throws IllegalArgumentException. For a primitive target isInstance is
     * always false, so "30" for int becomes 30. A non-numeric string throws NumberFormatException,
     * and Boolean.parseBoolean gives false for anything other than "true" in any case.
     */
    protected Object convertPropertyValue(Object propertyValue, Class<?> parameterType){
        if (propertyValue != null && !parameterType.isInstance(propertyValue)) {
            if (parameterType == String.class) {
                return propertyValue.toString();
            } else if (parameterType == Integer.class || parameterType == int.class) {
                return Integer.parseInt(propertyValue.toString());
            } else if (parameterType == Boolean.class || parameterType == boolean.class) {
                return Boolean.parseBoolean(propertyValue.toString());
            } else if (parameterType == Long.class || parameterType == long.class) {
                return Long.parseLong(propertyValue.toString());
            } else {
                throw new IllegalArgumentException("Unsupported conversion from " + propertyValue.getClass() + " to " + parameterType);
            }
        }
        return  propertyValue;
    }

    /**
     * @return the multipleDatasouce
     */
    @Override
    public boolean isMultipleDatasouce() {
        return multipleDatasouce;
    }

    /**
     * @param multipleDatasouce
     *            the multipleDatasouce to set
     */
    public void setMultipleDatasouce(boolean multipleDatasouce) {
        this.multipleDatasouce = multipleDatasouce;
    }

    public Object getDataSources() {
        return dataSources;
    }

    public void setDataSources(Object dataSources) {
        this.dataSources = dataSources;
    }

    public Object getDataSourceTenants() {
        return dataSourceTenants;
    }

    public void setDataSourceTenants(Object dataSourceTenants) {
        this.dataSourceTenants = dataSourceTenants;
    }

}
