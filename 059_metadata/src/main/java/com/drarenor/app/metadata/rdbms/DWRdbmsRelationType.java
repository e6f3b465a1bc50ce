/*
 * Lists the relationship kinds; Auto means the kind is inferred from the key columns.
 */
package com.drarenor.app.metadata.rdbms;

public enum DWRdbmsRelationType {
	Auto, OneToOne, OneToMany, ManyToMany
}
