/*
 * Combines several header repositories behind the one DWHeaderRepository interface. The list
 * lookups concatenate every repository's results in list order. The single-item lookups return the
 * first repository that gives a usable answer. refresh is forwarded to each repository in turn.
 * setRepositories and addRepository both work on the same backing list, so an added repository is
 * appended to whichever list was set last.
 */
package com.drarenor.app.container;

import com.drarenor.app.service.DWServiceLocationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 用來整合多個header repository
 */
public class DWHeaderRepositoryList implements DWHeaderRepository {

    //-----------------------------------------------------------------------------------------
    // Variables
    //-----------------------------------------------------------------------------------------
    private List<DWHeaderRepository> repositoryList = new ArrayList<>();

    //-----------------------------------------------------------------------------------------
    // Set-property methods
    //-----------------------------------------------------------------------------------------
    /**
     * <p>設定 repository list</p>
     * @param repositories 新的 repositories
     */
    public void setRepositories(List<DWHeaderRepository> repositories) {
        // The given list itself is stored, not a copy, so later addRepository calls append into
        // the caller's list. It must be non-null and mutable, or adds and lookups fail.
        repositoryList = repositories;
    }

    /**
     * 增加一個repository, repository為null時拋出 IllegalArgumentException
     */
    public void addRepository(DWHeaderRepository repository) {
        // Rejecting null here keeps entries added through this method safe to call from the loops
        // below.
        if(repository == null) {
            throw new IllegalArgumentException();
        }

        this.repositoryList.add(repository);
    }

    //-----------------------------------------------------------------------------------------
    // Override methods
    //-----------------------------------------------------------------------------------------

    @Override
    public List<DWHeader> getAllHeader() {
        // 組合所有headers
        ArrayList<DWHeader> resultList = new ArrayList<>();
        // Results are appended in repository order. Duplicates across repositories are kept, and a
        // repository that returns null is skipped. With no repositories the result is an empty
        // list, never null.
        for(DWHeaderRepository repository : this.repositoryList) {
            List<DWHeader> headerList = repository.getAllHeader();
            if(headerList != null) {
                resultList.addAll(headerList);
            }
        }

        return resultList;
    }

    @Override
    public List<DWHeader> getHeaders(String moduleName) {
        // 組合指定module name的header
        ArrayList<DWHeader> resultList = new ArrayList<>();
        // Same merge as getAllHeader, except each repository filters by moduleName itself.
        for(DWHeaderRepository repository : this.repositoryList) {
            List<DWHeader> headerList = repository.getHeaders(moduleName);
            if(headerList != null) {
                resultList.addAll(headerList);
            }
        }

        return resultList;
    }

    @Override
    public DWHeader getHeader(String groupName, String serviceName) {
        // The first non-null header wins, so an earlier repository shadows a later one that knows
        // the same group and service name. Null is returned only when every repository misses.
        for(DWHeaderRepository repository : this.repositoryList) {
            DWHeader header = repository.getHeader(groupName, serviceName);
            if(header != null) {
                return header;
            }
        }

        return null;
    }

    @Override
    public DWTargetAPI getAPI(DWServiceLocationInfo locationInfo) {
        // Example: A returns an API whose header is null and B returns a complete one, so B's API
        // is returned. If none is valid, the last repository's result is returned, which may be
        // null or invalid. With an empty list the result is null.
        DWTargetAPI api = null;
        for(DWHeaderRepository h : this.repositoryList) {
            api = h.getAPI(locationInfo);
            if(DWTargetAPI.isValid(api)) {
                break;
            }
        }

        return api;
    }

    @Override
    public void refresh(String groupName) throws Exception {
        // Repositories are refreshed in list order. An exception from one ends the loop and
        // propagates, so the repositories after it are not refreshed.
        for(DWHeaderRepository repository : this.repositoryList) {
            repository.refresh(groupName);
        }
    }
}
