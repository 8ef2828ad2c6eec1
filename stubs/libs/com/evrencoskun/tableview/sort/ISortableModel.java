/*
 * Stand-in for the TableView library (com.evrencoskun.tableview), which no package registry
 * serves: written for this app from its callers.
 */
package com.evrencoskun.tableview.sort;

/** A row header or cell model; TableView.sortColumn orders rows by getContent(). */
public interface ISortableModel {
    String getId();

    Object getContent();
}
