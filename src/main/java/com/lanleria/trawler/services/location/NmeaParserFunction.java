package com.lanleria.trawler.services.location;

import io.reactivex.functions.Function;

/**
 * Wraps a parser as a function. Each call parses with a parser of its own, so a position that waits
 * for the main thread keeps its values while later chunks are parsed.
 */
public abstract class NmeaParserFunction {
    public static Function<String, NmeaParser.NmeaPosition> createParser() {
        return new Function<String, NmeaParser.NmeaPosition>() {
            @Override
            public NmeaParser.NmeaPosition apply(String data) {
                return new NmeaParser().parse(data);
            }
        };
    }
}
