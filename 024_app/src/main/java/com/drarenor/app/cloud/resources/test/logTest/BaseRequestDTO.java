package com.drarenor.app.cloud.resources.test.logTest;

/**
 * Base of the request objects: written as JSON by toString.
 */
public class BaseRequestDTO extends BaseDTO {
}
