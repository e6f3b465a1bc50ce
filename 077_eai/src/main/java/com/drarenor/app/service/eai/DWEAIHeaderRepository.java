/*
 * Keeps EAI headers grouped by name in the inherited headers map and finds one by service id, with
 * callback and non-callback headers looked up separately. searchAPI uses the location's callback
 * flag to pick which lookup to run and wraps the found header with its mapped method as a
 * DWTargetAPI. All id lookups go through findFirstHeader, which scans the groups in turn, so the
 * first matching header in map iteration order wins.
 */
package com.drarenor.app.service.eai;

import com.drarenor.app.container.DWAbstractHeaderRepository;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWTargetAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class DWEAIHeaderRepository extends DWAbstractHeaderRepository<DWEAIHeader, DWEAIServiceLocationInfo> {

	@Override
	protected void afterRegister(String groupName, List<DWEAIHeader> headers, List<DWEAIHeader> oldHeaders) {
		headers.forEach(h -> {
			log.info(String.format("  |_____id=%s, is callback=%s, %s.%s",
					h.getEAIServiceId(), h.isCallback(), h.getServiceType().getName(), h.getMappingMethod().getMethodName()));
		});
	}
	
	@Override
    protected DWTargetAPI searchAPI(DWEAIServiceLocationInfo locationInfo) {

        // Callback lookups only match callback headers; service lookups only match
        // non-callback headers.
        DWEAIHeader eaiHeader = (locationInfo.isCallback() ?
                getEaiCallbackHeader(locationInfo.getEAIServiceId()) : getEaiServiceHeader(locationInfo.getEAIServiceId()));
        // A null result means no header matches this id and kind.
        return eaiHeader == null ? null : new DWTargetAPI(eaiHeader, eaiHeader.getMappingMethod());
    }

	public List<String> getEaiServiceIdList() {
		List<String> eaiServiceList = new ArrayList<>();
		// Ids from every group are concatenated without removing duplicates, so an id registered
		// as both a service and a callback appears twice.
		for (List<DWEAIHeader> headers : this.headers.values())
			eaiServiceList.addAll(headers.stream().map(DWEAIHeader::getEAIServiceId).collect(Collectors.toList()));
		return eaiServiceList;
	}
	
	/**
	 * Only non-callback headers match, so a callback registered with the same id is skipped.
	 */
	public DWEAIHeader getEaiServiceHeader(String eaiServiceId) {
		return findFirstHeader(h -> (!h.isCallback() && h.getEAIServiceId().equals(eaiServiceId)));
	}

	public DWMethod getEaiServiceMethod(String eaiServiceId) {
        DWEAIHeader targetHeader = this.getEaiServiceHeader(eaiServiceId);
        // The result is null both when the id is unknown and when only a callback carries it.
        return targetHeader == null ? null : targetHeader.getMappingMethod();
    }
	
	public DWEAIHeader getEaiCallbackHeader(String eaiServiceId) {
		return findFirstHeader(h -> (h.isCallback() && h.getEAIServiceId().equals(eaiServiceId)));
	}

	public DWMethod getEaiCallbackMethod(String eaiServiceId) {
        DWEAIHeader targetHeader = this.getEaiCallbackHeader(eaiServiceId);
        return targetHeader == null ? null : targetHeader.getMappingMethod();
    }

	/**
	 * Each group's list is filtered in turn and scanning stops at the first match, so if two
	 * groups register the same id and kind, only one of them is ever returned; an empty map yields
	 * null.
	 */
	private DWEAIHeader findFirstHeader(Predicate<DWEAIHeader> predicate) {
		DWEAIHeader targetHeader = null;
		for (List<DWEAIHeader> groupHeaders : this.headers.values()) {
			targetHeader = groupHeaders.stream().filter(predicate).findFirst().orElse(null);
			if (targetHeader != null)
				break;
		}
		return targetHeader;
	}
}
