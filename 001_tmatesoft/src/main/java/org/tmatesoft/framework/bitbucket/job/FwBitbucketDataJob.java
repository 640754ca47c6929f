/*
 * Handles the job named "data" by applying the job's payload to the scope's data, and broadcasts
 * new executor settings when the payload's log level is not the same object as the stored one.
 * doRun reads the payload from the job descriptor, records whether the log level changed, stores
 * the payload, and only then sends an FwSettingsChangedMessage through the dispatcher.
 */
package org.tmatesoft.framework.bitbucket.job;

import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketSecurityService;
import org.tmatesoft.framework.scheduler.FwJobExecutorSettings;
import org.tmatesoft.framework.scheduler.IFwDataProvider;
import org.tmatesoft.framework.scheduler.IFwJobOwner;
import org.tmatesoft.framework.scheduler.data.FwCommonDataKeys;
import org.tmatesoft.framework.scheduler.data.FwData;
import org.tmatesoft.framework.scheduler.data.FwScopeData;
import org.tmatesoft.framework.scheduler.message.FwScheduleMessageDispatcher;
import org.tmatesoft.framework.scheduler.message.FwSettingsChangedMessage;

public class FwBitbucketDataJob extends FwBitbucketJob {
    private final FwScheduleMessageDispatcher messageDispatcher;

    FwBitbucketDataJob(FwScheduleMessageDispatcher messageDispatcher, IFwDataProvider<FwData> dataProvider, IFwJobOwner owner, FwBitbucketSecurityService securityService) {
        super(dataProvider, owner, securityService);
        this.messageDispatcher = messageDispatcher;
    }

    @Override
    protected void doRun() {

        // The comparison is made before updateScopeData so that it sees the scope data as it was
        // before this payload is applied. The `!=` operator compares references, not values.
        boolean logLevelChanged = getPayload().getData().get(FwCommonDataKeys.LOG_LEVEL) != getScopeData().getData().get(FwCommonDataKeys.LOG_LEVEL);

        updateScopeData(getPayload());

        if (logLevelChanged) {
            // The settings carry only the log level, taken from the payload.
            FwJobExecutorSettings settings = FwJobExecutorSettings.builder()
                    .setLogLevel( getPayload().getData().get(FwCommonDataKeys.LOG_LEVEL))
                    .build();

            messageDispatcher.reportEvent(new FwSettingsChangedMessage(settings));
        }
    }

    /**
     * The cast to FwScopeData is checked at run time, so a descriptor whose payload is some other
     * type throws ClassCastException here.
     */
    private FwScopeData<FwData> getPayload() {
        return (FwScopeData<FwData>) getDescriptor().getPayload();
    }

}
