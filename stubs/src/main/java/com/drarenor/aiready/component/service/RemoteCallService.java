// Stand-in for the maker's AI-ready component library (com.drarenor.aiready): one way of making a remote call,
// taken by RemoteCallSelector while its condition() holds.
package com.drarenor.aiready.component.service;

import com.drarenor.aiready.component.dto.CallRequest;
import com.drarenor.aiready.component.dto.CallResponse;

public interface RemoteCallService {

    boolean condition();

    CallResponse call(CallRequest request);
}
