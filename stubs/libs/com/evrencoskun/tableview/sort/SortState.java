/*
 * Stand-in for the TableView library (com.evrencoskun.tableview), which no package registry
 * serves: written for this app from its callers.
 */
package com.evrencoskun.tableview.sort;

/** Sort state of one table column. */
public enum SortState {
    ASCENDING,
    DESCENDING,
    UNSORTED
}
