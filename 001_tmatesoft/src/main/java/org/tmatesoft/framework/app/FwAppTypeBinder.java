/*
 * Binds this app's scope state enums into the framework: it passes the host repository service to
 * the base binder and overrides only the list of state types it reports.
 */
package org.tmatesoft.framework.app;

import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.app.data.FwAppScopeState;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketTypeBinder;
import org.tmatesoft.framework.scheduler.data.FwCommonScopeState;

@Component
public class FwAppTypeBinder extends FwBitbucketTypeBinder {

    /**
     * App states come first, then the shared common states; the same array instance is returned on
     * every call, so callers must not modify it.
     */
    private static final Class[] SCOPE_STATE_TYPES = new Class[] { FwAppScopeState.class, FwCommonScopeState.class };

    @Autowired
    public FwAppTypeBinder(@ComponentImport RepositoryService repositoryService) {
        super(repositoryService);
    }

    @Override
    public Class<? extends Enum<?>>[] getScopeStateTypes() {
        return SCOPE_STATE_TYPES;
    }

}
