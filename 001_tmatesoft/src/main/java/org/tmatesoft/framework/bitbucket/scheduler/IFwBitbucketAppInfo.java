/*
 * Describes the app to the scheduler; its qualified name prefixes job keys, and its node id goes
 * to the job executor.
 */
package org.tmatesoft.framework.bitbucket.scheduler;

public interface IFwBitbucketAppInfo {

    String getDisplayName();

    String getNodeId();

    String getQualifiedName();

    String getServletPath();

    String getPropertiesNamespace();

    String getJSViewFactoryPath();

}
