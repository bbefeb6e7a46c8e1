package com.lanleria.trawler.forms;

/**
 * One "key direction" term of a form definition's sortBy, for example "start_date desc". The
 * direction is kept in lower case, so "DESC" sorts descending like "desc"; FormInstanceDatabase
 * sorts ascending only for "asc".
 */
public class SortKey {
    private String key;
    private String direction;

    public SortKey(String key, String direction) {
        this.key = key.trim();
        this.direction = direction.trim().toLowerCase();
    }

    public String getKey() {
        return key;
    }

    public String getDirection() {
        return direction;
    }
}
