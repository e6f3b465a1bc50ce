package com.drarenor.app.cloud.resources.component.emc;

public class MiddlewareHttpClient {
}
