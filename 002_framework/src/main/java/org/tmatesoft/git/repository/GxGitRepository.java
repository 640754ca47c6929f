package org.tmatesoft.git.repository;

/**
 * Marks the git library (org.tmatesoft.git): its version is the version of the jar holding this
 * class.
 */
public final class GxGitRepository {

    private GxGitRepository() {
    }
}
