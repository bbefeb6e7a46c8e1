package com.lanleria.trawler.services.location;

import io.reactivex.functions.Function;

/**
 * Wraps the shared parser as a function. Each call resets and reuses the parser's single position
 * object.
 */
public abstract class NmeaParserFunction {
    public static Function<String, NmeaParser.NmeaPosition> createParser() {
        return new Function<String, NmeaParser.NmeaPosition>() {
            @Override
            public NmeaParser.NmeaPosition apply(String data) {
                return NmeaParser.getInstance().parse(data);
            }
        };
    }
}
