/*
 * Callback receiving the SelectableItem that has been selected.
 */
package com.lanleria.trawler.listeners;

import com.lanleria.trawler.data.SelectableItem;

public interface DataListener {
    public void onItemSelected(SelectableItem item);
}
