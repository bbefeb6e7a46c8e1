/*
 * An empty class with no fields, methods or constructor beyond the default.
 */
package com.lanleria.trawler.support;

public class DisplayMessageEvent {
}
