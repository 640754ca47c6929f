/*
 * Wires the Bitbucket host services and the framework's scheduler collaborators into one exported
 * component, and ties its lifetime to the plugin lifecycle. The constructor passes every
 * dependency to the scheduler base class. The host then calls onStart and onStop, which forward to
 * the base class's start and stop.
 */
package org.tmatesoft.framework.app;

import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.data.FwBitbucketDataProvider;
import org.tmatesoft.framework.bitbucket.job.FwBitbucketJobFactory;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketLoggerFactory;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketScheduleMessageDispatcher;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketScheduleStorage;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketSchedulerApp;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketTypeBinder;
import org.tmatesoft.framework.bitbucket.scheduler.IFwBitbucketAppInfo;

@Component
@ExportAsService
public class FwApp extends FwBitbucketSchedulerApp implements LifecycleAware {

    /**
     * Spring injects the four host services imported with ComponentImport and the seven framework
     * beans. The base constructor takes the license service before the license event registry,
     * which is the reverse of the parameter order here.
     */
    @Autowired
    public FwApp(@ComponentImport SchedulerService schedulerService,
                 @ComponentImport PluginLicenseManager pluginLicenseManager,
                 @ComponentImport PluginLicenseEventRegistry pluginLicenseEventRegistry,
                 @ComponentImport LicenseService licenseService,
                 FwBitbucketScheduleStorage storage,
                 FwBitbucketScheduleMessageDispatcher messageDispatcher,
                 FwBitbucketTypeBinder typeBinder,
                 FwBitbucketJobFactory jobFactory,
                 FwBitbucketDataProvider dataProvider,
                 IFwBitbucketAppInfo appInfo,
                 FwBitbucketLoggerFactory loggerFactory) {
        super(schedulerService, pluginLicenseManager, licenseService, pluginLicenseEventRegistry,
                storage, messageDispatcher, typeBinder, jobFactory, dataProvider, appInfo, loggerFactory);
    }

    /**
     * Runs start() only when the host reports the plugin is up, so the base class starts after
     * construction and wiring are complete.
     */
    @Override
    public void onStart() {
        start();
    }

    /**
     * Runs stop() when the host stops the plugin; it is the counterpart of onStart.
     */
    @Override
    public void onStop() {
        stop();
    }

}
