/*
 * Job bean named edit-settings that applies a settings set to one scope through the settings
 * service.
 */
package org.tmatesoft.framework.bitbucket.settings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.job.GxJobRunner;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.settings.GxSettingsService;
import org.tmatesoft.framework.settings.GxSettingsSet;
import org.tmatesoft.util.event.GxProgressMonitor;

@Component("edit-settings")
public class GxEditSettingsJob extends GxJobRunner<GxScopeId, GxSettingsSet> {
	
	private final GxSettingsService settingsService;
	
	@Autowired
	public GxEditSettingsJob(GxSettingsService settingsService) {
		this.settingsService = settingsService;
	}
	
	@Override
	public Class<GxSettingsSet> getArgumentsType() {
		return GxSettingsSet.class;
	}
	
	public Class<GxScopeId> getScopeType() {
		return GxScopeId.class;
	}
	
	@Override
	protected void run(GxScopeId scope, GxSettingsSet settingsSet, GxProgressMonitor monitor) {
		// Acquires the inherited lock named settings, with the progress monitor, before the set is
		// walked.
		lock("settings", monitor);
		
		// Maps each entry of the set to an updateSettings call for this job's scope.
		settingsSet.forEach(t -> (a, d) -> this.settingsService.updateSettings(scope, t, a, d));
	}
	
}
