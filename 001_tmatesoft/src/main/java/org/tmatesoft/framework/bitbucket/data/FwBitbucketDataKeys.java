/*
 * Defines typed keys under which Bitbucket project and repository objects, a project avatar
 * timestamp and nested project/repository defaults are stored in FwData. FwBitbucketDataProvider
 * fills these keys when loading metadata and splits the two nested-default keys back out when
 * saving root and project settings.
 */
package org.tmatesoft.framework.bitbucket.data;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;

import org.tmatesoft.framework.scheduler.data.FwData;
import org.tmatesoft.framework.scheduler.data.FwDataKey;

public class FwBitbucketDataKeys {

	public static final FwDataKey<Project> PROJECT = new FwDataKey<Project>("project", Project.class, null);
	public static final FwDataKey<Repository> REPOSITORY = new FwDataKey<Repository>("repository", Repository.class, null);
	/**
	 * Unlike the keys around it, this key is built with a non-null third argument, 0l, instead of
	 * null.
	 */
	public static final FwDataKey<Long> PROJECT_AVATAR_TIMESTAMP = new FwDataKey<Long>("projectAvatarTimestamp", Long.class, 0l);
	/**
	 * Holds a whole FwData of project-level values inside root data; saveRootData takes it out and
	 * persists it under "settings.project" rather than flattening it into the root map.
	 */
	public static final FwDataKey<FwData> PROJECT_DEFAULTS = new FwDataKey<FwData>("projectDefaults", FwData.class, null);
	public static final FwDataKey<FwData> REPOSITORY_DEFAULTS = new FwDataKey<FwData>("repositoryDefaults", FwData.class, null);

}
