package com.drarenor.app.service.callback;

/**
 * A piece of data that the service chain context carries along besides the chain info
 * (DWServiceChainUtils.setAutoAttachHeadersToContext).
 */
public interface DWServiceChainDataProvider {
}
