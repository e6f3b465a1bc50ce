/*
 * Raised when a lock is released while it is not held by the calling thread.
 */
package com.drarenor.app.redisson.exception;

import com.drarenor.app.container.exceptions.DWException;

public class DWUnlockException extends DWException {

	public DWUnlockException(){
		super();
	}

	public DWUnlockException(String msg){
		super(msg);
	}

}
