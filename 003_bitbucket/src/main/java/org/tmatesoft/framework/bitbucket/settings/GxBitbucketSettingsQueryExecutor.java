/*
 * Spring bean named settings that tells the shared settings query executor which setting types
 * belong to a given scope.
 */
package org.tmatesoft.framework.bitbucket.settings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeRunnerService;
import org.tmatesoft.framework.scope.GxScopeService;
import org.tmatesoft.framework.settings.GxSettingsQueryExecutor;
import org.tmatesoft.framework.settings.GxSettingsService;

@Component("settings")
public class GxBitbucketSettingsQueryExecutor extends GxSettingsQueryExecutor {
	
	@Autowired
	public GxBitbucketSettingsQueryExecutor(GxScopeService scopeService,
											GxScopeRunnerService scopeRunnerService,
											GxSettingsService settingsService) {
		super(scopeService, scopeRunnerService, settingsService);
	}
	
	/**
	 * Returns the scope's own type plus every type beneath it, as character codes. 'R' gives [R],
	 * 'P' gives [P, R], 'G' gives [G, P, R], and any other type gives an empty array.
	 */
	protected int[] getSettingTypes(GxScopeId scope) {
		// 'G' = global scope, 'P' = project scope, 'R' = repository scope
		if (scope.getType() == 'R') {
			return new int[] {'R'};
		} else if (scope.getType() == 'P') {
			return new int[] {'P', 'R'};
		} else if (scope.getType() == 'G') {
			return new int[] {'G', 'P', 'R'};
		}
		return new int[0];
	}
	
}
