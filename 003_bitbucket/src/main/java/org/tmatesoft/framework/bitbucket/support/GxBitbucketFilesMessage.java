package org.tmatesoft.framework.bitbucket.support;

import java.io.Serializable;

/**
 * A message of the support files topic, which carries it between cluster nodes.
 */
public class GxBitbucketFilesMessage implements Serializable {

    private static final long serialVersionUID = 1L;
}
