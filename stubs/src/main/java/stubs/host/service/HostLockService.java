// Stands in for the Bitbucket host's LockService: one lock per name.
package stubs.host.service;

import com.atlassian.bitbucket.concurrent.LockService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands out the same reentrant lock for the same name (the host is one node, so a node lock is a
 * cluster lock).
 */
public class HostLockService implements LockService {

    private final Map<String, Lock> locks = new ConcurrentHashMap<>();

    @Override
    public Lock getLock(String name) {
        return locks.computeIfAbsent(name, n -> new ReentrantLock());
    }
}
