package com.lanleria.trawler.model;

import b.c.c.x.c_2;

import java.util.List;

/**
 * offloadRecordCatch starts null, and this class has no accessor for it.
 */
public class OffloadRecord {

    @c_2(value="catch")
    private List<OffloadRecordCatch> offloadRecordCatch;

}
