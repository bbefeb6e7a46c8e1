/*
 * Contract for switching a form field's input on and off.
 */
package com.lanleria.trawler.preferences.fields.support;

public interface FieldEnabler {
    void enableField();
    void disableField();
}
