/*
 * Shared constants: an unlock error message, context key names for user name and user id, a thread
 * wait time and a log expiry time.
 */
package com.drarenor.app.redisson.util;

/**
 * LOG_EXPIRE_TIME multiplies out in int arithmetic to 86,400,000 before widening to long; that
 * fits, but larger factors would overflow first.
 */
public class Constant {
    /**
     * 鎖被解除exception
     */
    public static final String UNLOCK_EXCEPTION = "當前鎖已被解鎖";

    /**
     * username 名稱
     */
    public static final String CONTEXT_USERNAME = "userName";

    /**
     * userSid 名稱
     */
    public static final String CONTEXT_USERSID = "userSid";

    /**
     * 線程等待時間
     */
    public static final int THREAD_WAIT_TIME = 120000;

    /**
     * 紀錄過期時間
     */
    public static final long LOG_EXPIRE_TIME = 1000 * 60 * 60 * 24;
}
