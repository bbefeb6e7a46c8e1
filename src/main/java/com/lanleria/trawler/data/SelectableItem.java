/*
 * Base class for entries in a selection list: a fixed name and id, a selected state and a flagged
 * mark, with subclasses supplying an icon resource and a priority.
 */
package com.lanleria.trawler.data;

public abstract class SelectableItem {

    private final String name;
    private final String id;
    private boolean selected;
    private transient boolean flagged;


    SelectableItem(String name, String id) {
        this.name = name;
        this.id = id;
    }


    /**
     * Selects this item when the ids match and deselects it otherwise, returning the new state; a
     * null argument deselects.
     */
    public boolean selectIfMatches(String id) {
        this.setSelected(this.id.equals(id));
        return selected;
    }


    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public boolean isFlagged() {
        return flagged;
    }


    public boolean isSelected() {
        return selected;
    }


    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public abstract int getIconRes();

    public abstract int getPriority();
}
