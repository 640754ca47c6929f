package org.tmatesoft.framework.app;

import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.upm.api.license.event.PluginLicenseEvent;

import org.junit.jupiter.api.Test;

import stubs.host.HostEvents;
import stubs.host.service.HostPluginLicenseEventRegistry;
import stubs.host.service.HostSchedulerService;

import static org.tmatesoft.framework.app.FwHost.KEY;

class FwAppLicenceTest {

    @Test
    void licenceEventsStartAndStopTheExecutor() throws Exception {
        FwHost.PaidLicenseManager licence = new FwHost.PaidLicenseManager();
        licence.licensed = false;
        try (FwHost host = new FwHost(licence)) {
            HostEvents licenceEvents = new HostEvents();
            host.bean(HostPluginLicenseEventRegistry.class).getListeners().forEach(licenceEvents::register);
            HostSchedulerService scheduler = host.bean(HostSchedulerService.class);
            JobRunnerKey check = JobRunnerKey.of(KEY + ".licenseCheckRunner");

            // The app keeps the last licence check in a flag shared by all its instances; the
            // first periodic check, without licence, clears what an earlier app may have left
            // there. The next periodic check is 10 s away, so a change within 5 s comes from the
            // check that each event asks for at once.
            FwHost.await(() -> scheduler.getJobsByJobRunnerKey(check).get(0).getNextRunTime().getTime()
                    > System.currentTimeMillis() + 8_000);

            licence.licensed = true;
            licenceEvents.publish(new PluginLicenseEvent() {});
            awaitRootState(host, false);

            licence.licensed = false;
            licenceEvents.publish(new PluginLicenseEvent() {});
            awaitRootState(host, true);
        }
    }

    private static void awaitRootState(FwHost host, boolean noLicense) throws InterruptedException {
        FwHost.await(5_000, () -> {
            try {
                return noLicense == "NO_LICENSE".equals(host.snapshot("{\"scope\":\"ROOT\"}").get("state"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
