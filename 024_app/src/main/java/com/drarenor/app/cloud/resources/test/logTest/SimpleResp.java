package com.drarenor.app.cloud.resources.test.logTest;

public class SimpleResp {
}
