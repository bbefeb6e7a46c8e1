/*
 * Reads and writes form field values by field name and supplies a FormStatusStore.
 */
package com.lanleria.trawler.forms;

public interface FormDataStore {

    Object load(String fieldName);

    void save(String fieldName, Object jsonObject);

    FormStatusStore getSubmitter();
}
