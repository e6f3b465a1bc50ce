package com.drarenor.app.cloud.resources.test.logTest;

/**
 * The answer of a call that has nothing to return but having been done.
 */
public class SimpleResp extends BaseDTO {
}
