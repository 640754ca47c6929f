package org.tmatesoft.framework.settings;

/**
 * How a client polls the query service. Read by Gson: members missing from the JSON keep the
 * defaults set here.
 */
public class GxConnectionSettings {

    private boolean longPollEnabled = true;
    private long longPollPingInterval = 5000;
    private long longPollDuration = 120000;
    private long shortPollTimeout = 5000;
    private String separator = "\r\n\r\n";

    public GxConnectionSettings() {
    }

    public boolean isLongPollEnabled() {
        return longPollEnabled;
    }

    public long getLongPollPingInterval() {
        return longPollPingInterval;
    }

    public long getLongPollDuration() {
        return longPollDuration;
    }

    public long getShortPollTimeout() {
        return shortPollTimeout;
    }

    public String getSeparator() {
        return separator;
    }
}
