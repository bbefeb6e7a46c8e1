package com.lanleria.core.selection;

/**
 * The selection behind an array field: it gives the id of the selected item.
 */
public interface SelectionAdapter {
    int getId();
}
