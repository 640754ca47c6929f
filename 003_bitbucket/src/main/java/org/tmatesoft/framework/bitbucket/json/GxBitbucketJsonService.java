/*
 * Registers a subclass of GxJsonService, adding nothing to it, as a Spring component for the
 * Bitbucket plugin.
 */
package org.tmatesoft.framework.bitbucket.json;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.json.GxJsonService;

@Component
public class GxBitbucketJsonService extends GxJsonService {

    @Autowired
    public GxBitbucketJsonService() {
    }

}
