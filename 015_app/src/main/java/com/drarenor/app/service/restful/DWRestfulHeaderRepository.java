/*
 * Keeps, per service group, one routing tree for each HTTP method so that restful requests can be
 * resolved to an interface method. When a group's headers are registered, afterRegister rebuilds
 * that group's trees from the DWRequestMapping annotations on each service interface and its
 * methods. searchAPI later takes the tree for the request's group and HTTP method, matches the
 * URL, and pairs the matched method with the header whose service type declares or inherits it.
 * restfulMethodMap is the state both paths share.
 */
package com.drarenor.app.service.restful;

import com.drarenor.app.container.DWAbstractHeaderRepository;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWRestfulHeader;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.container.restful.DWRestfulRequestInfo;
import com.drarenor.app.container.restful.UrlNode;
import com.drarenor.app.container.restful.UrlParser;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DWRestfulHeaderRepository extends DWAbstractHeaderRepository<DWRestfulHeader, DWRestfulServiceLocationInfo> {
    /**
     * Group name to HTTP method to root UrlNode; a group's entry is removed and rebuilt on each
     * registration, never merged with older routes.
     */
    private Map<String, Map<DWRequestMethod, UrlNode>> restfulMethodMap = new HashMap<>();

    @Override
    protected void afterRegister(String groupName, List<DWRestfulHeader> headers, List<DWRestfulHeader> oldHeaders) {
        headers.forEach(h -> {
            log.info("  |___ " + h.getServiceType().getName());
        });

        // Clearing first lets a re-registered group start from fresh roots, so routes of
        // interfaces no longer listed disappear; with an empty header list the group ends with no
        // entry and lookups for it return null.
        restfulMethodMap.remove(groupName);

        for (DWHeader header : headers) {
            Map<DWRequestMethod, UrlNode> url;

            // Only the first header of the group builds the root map; later headers add their
            // routes into the same trees.
            if (this.restfulMethodMap.containsKey(groupName)) {
                url = this.restfulMethodMap.get(groupName);
            }
            else {
                url = new HashMap<>();
                url.put(DWRequestMethod.GET, new UrlNode("getRoot"));
                url.put(DWRequestMethod.HEAD, new UrlNode("headRoot"));
                url.put(DWRequestMethod.POST, new UrlNode("postRoot"));
                url.put(DWRequestMethod.PUT, new UrlNode("putRoot"));
                url.put(DWRequestMethod.PATCH, new UrlNode("patchRoot"));
                url.put(DWRequestMethod.DELETE, new UrlNode("deleteRoot"));
                url.put(DWRequestMethod.OPTIONS, new UrlNode("optionsRoot"));
                url.put(DWRequestMethod.TRACE, new UrlNode("traceRoot"));
            }

            Class<?> interfaceType = header.getServiceType();
            String servicePath = "";
            // The type-level path prefixes every method path, e.g. type path "/orders" with method
            // path "{id}" registers "orders/{id}"; without the annotation the method path is used
            // unchanged.
            if (interfaceType.isAnnotationPresent(DWRequestMapping.class)) {
                DWRequestMapping typeRequestMapping = interfaceType.getAnnotation(DWRequestMapping.class);
                servicePath = typeRequestMapping.path();
            }

            // getMethods also returns public methods inherited from super-interfaces, so their
            // mappings are routed too, which is why getRestfulHeader falls back to matching by
            // assignability.
            Method[] methods = interfaceType.getMethods();
            for (Method method : methods) {
                if (method.isAnnotationPresent(DWRequestMapping.class)) {
                    DWRequestMapping requestMapping = method.getAnnotation(DWRequestMapping.class);
                    String path = requestMapping.path();
                    // A method mapped to several HTTP verbs is added once to each verb's tree.
                    for (DWRequestMethod httpMethod : requestMapping.method()) {
                        UrlNode urlNode = url.get(httpMethod);
                        urlNode.addUrl(concatPath(servicePath, path), new DWMethod(method));
                        url.put(httpMethod, urlNode);
                    }
                }
            }

            this.restfulMethodMap.put(groupName, url);
        }
    }

    @Override
    protected DWTargetAPI searchAPI(DWRestfulServiceLocationInfo locationInfo) {
        DWMethod method = getDWRestfulMethod(locationInfo.getGroup(), locationInfo.getRequest(), locationInfo.getMethod());

        // A null here covers both an unknown group and a URL with no matching route.
        if (method == null) {
            return DWTargetAPI.createInvalidAPI();
        }

        DWRestfulHeader header = this.getRestfulHeader(locationInfo.getGroup(), method);

        return new DWTargetAPI(header, method);
    }

    /**
     * Walks the group's tree for the given verb starting at segment index 0; the result is read
     * back from the request after parsing, so the request carries state both in and out.
     */
    public DWMethod getDWRestfulMethod(String groupName, DWRestfulRequestInfo request, DWRequestMethod httpMethod) {
        if (!this.restfulMethodMap.containsKey(groupName)) {
            return null;
        }

        Map<DWRequestMethod, UrlNode> urlNodeMap = this.restfulMethodMap.get(groupName);
        UrlNode urlNode = urlNodeMap.get(httpMethod);
        UrlParser.parse(urlNode, 0, request);
        return request.getDWMethod();
    }

    private DWRestfulHeader getRestfulHeader(String groupName, DWMethod method) {
        List<DWRestfulHeader> headers = this.headers.get(groupName);
        Class<?> methodDeclaringClass = method.getMethod().getDeclaringClass();
        // Prefers a header whose type is the method's declaring class, else one whose type
        // inherits the method from a super-interface.
        return headers.stream().filter(h -> h.getServiceType() == methodDeclaringClass).findFirst()
                .orElse(headers.stream().filter(h -> methodDeclaringClass.isAssignableFrom(h.getServiceType())).findFirst().orElse(null));
    }

    // Joins the service path and the method path, dropping empty segments
    private String concatPath(String path1, String path2) {
        // An empty side returns the other unchanged, slashes included, e.g. ("", "/x") gives "/x";
        // only when both are non-empty are segments rebuilt, so ("/api/", "/users/{id}") splits
        // into [api] and [users, {id}] and joins as "api/users/{id}" with no leading slash.
        if (path1 == null || path1.isEmpty()) {
            return path2;
        }

        if (path2 == null || path2.isEmpty()) {
            return path1;
        }

        List<String> parts = Arrays.stream(path1.split("/")).filter(part -> !part.isEmpty()).collect(Collectors.toList());
        parts.addAll(Arrays.stream(path2.split("/")).filter(part -> !part.isEmpty()).collect(Collectors.toList()));

        return String.join("/", parts);
    }
}
