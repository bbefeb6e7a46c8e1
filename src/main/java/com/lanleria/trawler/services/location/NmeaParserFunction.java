package com.lanleria.trawler.services.location;

import e.a.k.e_2;

/**
 * Wraps the shared parser as a function. Each call resets and reuses the parser's single position
 * object.
 */
public abstract class NmeaParserFunction {
    public static e_2<String, NmeaParser.NmeaPosition> createParser() {
        return new e_2<String, NmeaParser.NmeaPosition>() {
            @Override
            public NmeaParser.NmeaPosition apply(String data) {
                return NmeaParser.getInstance().parse(data);
            }
        };
    }
}
