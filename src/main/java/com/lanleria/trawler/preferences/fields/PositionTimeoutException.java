/*
 * Declares a package-private checked exception with no members.
 */
package com.lanleria.trawler.preferences.fields;

class PositionTimeoutException extends Exception {
}
