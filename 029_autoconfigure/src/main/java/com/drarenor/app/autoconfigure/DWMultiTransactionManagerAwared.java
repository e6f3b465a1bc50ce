/*
 * Empty marker type, registered once when any pool enables transactions.
 */
package com.drarenor.app.autoconfigure;

public class DWMultiTransactionManagerAwared {
}
