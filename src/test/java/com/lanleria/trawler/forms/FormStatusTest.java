/*
 * Checks that FormStatus ranks rise from DEFAULT through DRAFT and PENDING to SUBMITTED, and that
 * fromValue turns each status's stored value back into that constant.
 */
package com.lanleria.trawler.forms;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormStatusTest {

    @Test
    public void ranksRunFromNewToUploaded() {
        assertTrue(FormStatus.DEFAULT.rank < FormStatus.DRAFT.rank);
        assertTrue(FormStatus.DRAFT.rank < FormStatus.PENDING.rank);
        assertTrue(FormStatus.PENDING.rank < FormStatus.SUBMITTED.rank);
    }

    @Test
    public void aStoredValueReadsBackAsItsStatus() {
        for (FormStatus status : FormStatus.values()) {
            // assertSame fails if two statuses share a value, since fromValue can return only one
            // of them.
            assertSame(status, FormStatus.fromValue(status.value));
        }
    }
}
