/*
 * Schedule message of type SETTINGS_CHANGED that carries new executor settings.
 */
package org.tmatesoft.framework.scheduler.message;

import java.util.Objects;

import org.tmatesoft.framework.scheduler.FwJobExecutorSettings;

public class FwSettingsChangedMessage extends FwScheduleMessage {

    private final FwJobExecutorSettings settings;

    public FwSettingsChangedMessage(FwJobExecutorSettings settings) {
        super(Type.SETTINGS_CHANGED);
        this.settings = settings;
    }

    public FwJobExecutorSettings getSettings() {
        return settings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality needs the same concrete class and equal base message fields, then compares
        // settings with Objects.equals, so two null settings count as equal.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        FwSettingsChangedMessage that = (FwSettingsChangedMessage) o;
        return Objects.equals(getSettings(), that.getSettings());
    }

    @Override
    public int hashCode() {
        // This combines the base hash with settings, so messages that are equal under equals also
        // hash alike.
        return Objects.hash(super.hashCode(), settings);
    }

}
