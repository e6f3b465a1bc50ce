/*
 * Entry point that accepts a batch of log records together with its context for writing.
 */
package com.obnenia.component.log.operation.api;

import com.drarenor.app.log.operation.context.DWLogOperationContext;

public interface LogOperationWriter {

  void doWrite(Object logOperationVoCollection, DWLogOperationContext logOperationContext);

}
