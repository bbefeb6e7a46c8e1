package com.lanleria.core;

import com.lanleria.trawler.R;

/**
 * String resources of the core library for messages shown to the user.
 */
public class ErrorMessages {
    public static final int dismiss = R.string.core_dismiss;
    public static final int unauthorized = R.string.core_unauthorized;
    public static final int networkError = R.string.core_network_error;
}
