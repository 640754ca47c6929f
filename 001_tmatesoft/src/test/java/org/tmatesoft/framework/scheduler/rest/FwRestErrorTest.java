package org.tmatesoft.framework.scheduler.rest;

import org.junit.jupiter.api.Test;
import org.tmatesoft.framework.scheduler.json.FwJsonCodec;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FwRestErrorTest {

    private static String write(FwRestError error) {
        StringBuilder out = new StringBuilder();
        new FwJsonCodec<>(null, null).writeError(error, out);
        return out.toString();
    }

    @Test
    void throwableWithoutMessageIsWrittenByItsName() {
        assertEquals("{\"code\":500,\"message\":\"java.lang.NullPointerException\"}",
                write(new FwRestError(500, new NullPointerException())));
    }
}
