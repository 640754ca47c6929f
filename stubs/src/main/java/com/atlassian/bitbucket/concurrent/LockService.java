// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.concurrent.LockService.
package com.atlassian.bitbucket.concurrent;

import java.util.concurrent.locks.Lock;

/**
 * Named locks, one per name.
 */
public interface LockService {

    Lock getLock(String name);
}
