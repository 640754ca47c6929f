/*
 * Sends an FwLogger's calls into a Logback logger that has only a ListAppender, and checks which
 * calls arrive and how their messages read. Placeholders are filled only when arguments are given,
 * and a lone % in a message without arguments stays as it is. DEBUG is dropped because the
 * target's level is INFO, and a Throwable logged at ERROR is kept as the event's throwable.
 */
package org.tmatesoft.framework.scheduler;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class FwLoggerTest {

    @Test
    void formatsPlaceholdersOnlyWithArgumentsAndKeepsTheLevelSetOutside() {
        Logger target = (Logger) LoggerFactory.getLogger("fw.logger.test");
        target.setLevel(ch.qos.logback.classic.Level.INFO);
        // Non-additive, so events do not reach the root logger's appenders and only the list
        // records them.
        target.setAdditive(false);
        ListAppender<ILoggingEvent> events = new ListAppender<>();
        events.start();
        target.addAppender(events);
        FwLogger logger = new FwLogger(target);

        logger.log(Level.INFO, "RUN: %s : %s", "data", 5);
        logger.log(Level.WARN, "100% done");
        // An empty argument array counts as no arguments, so "5% release" is not run through the
        // formatter.
        logger.log(Level.INFO, "TRK: 5% release", new Object[0]);
        logger.log(Level.DEBUG, "hidden %s", "x");
        logger.log(Level.ERROR, new IllegalStateException("boom"));

        // Four events and not five, because the DEBUG call is below the INFO level set on the
        // target.
        assertEquals(4, events.list.size());
        assertEquals("RUN: data : 5", events.list.get(0).getFormattedMessage());
        assertEquals("100% done", events.list.get(1).getFormattedMessage());
        assertEquals(ch.qos.logback.classic.Level.WARN, events.list.get(1).getLevel());
        assertEquals("TRK: 5% release", events.list.get(2).getFormattedMessage());
        assertEquals(ch.qos.logback.classic.Level.ERROR, events.list.get(3).getLevel());
        assertNotNull(events.list.get(3).getThrowableProxy());
    }
}
