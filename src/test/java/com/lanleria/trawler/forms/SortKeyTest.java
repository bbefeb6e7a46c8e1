/*
 * Checks that SortKey trims and lowercases its direction argument, so "DESC" reads as "desc" and "
 * Asc" as "asc".
 */
package com.lanleria.trawler.forms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SortKeyTest {

    @Test
    public void directionIsReadInAnyCase() {
        assertEquals("desc", new SortKey("start_date", "DESC").getDirection());
        assertEquals("asc", new SortKey("formNumber", " Asc").getDirection());
    }
}
