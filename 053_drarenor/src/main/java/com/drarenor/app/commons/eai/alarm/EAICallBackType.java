package com.drarenor.app.commons.eai.alarm;

/**
 * Kind of EAI call whose callback is awaited.
 */
public enum EAICallBackType {
    /**
     * The only kind defined.
     */
    FASYNC
}
