package com.drarenor.app.service.callback;

import java.util.Objects;

/**
 * Data of the service chain context named by a request header; two providers of the same header
 * are equal.
 */
public class DWServiceChainDefaultHeaderProvider implements DWServiceChainDataProvider {

    private final String header;

    public DWServiceChainDefaultHeaderProvider(String header) {
        this.header = header;
    }

    @Override
    public boolean equals(Object other) {
        // Equal by header name alone, so a set keeps one provider per header. Two null headers are
        // equal.
        return other instanceof DWServiceChainDefaultHeaderProvider
                && Objects.equals(this.header, ((DWServiceChainDefaultHeaderProvider) other).header);
    }

    @Override
    public int hashCode() {
        // Hashes the header only, consistent with equals.
        return Objects.hashCode(this.header);
    }
}
