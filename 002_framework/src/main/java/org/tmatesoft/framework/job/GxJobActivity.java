package org.tmatesoft.framework.job;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One run of a job. It holds the locks the job takes until the run ends; each lock is taken once,
 * however often the job asks for it.
 */
public class GxJobActivity {

    private static final Logger log = LoggerFactory.getLogger(GxJobActivity.class);

    private final GxJobService service;
    private final GxJobDescriptor descriptor;
    private final Map<GxJobLockId, Object> locks;

    GxJobActivity(@NotNull GxJobService service, @NotNull GxJobDescriptor descriptor) {
        this.service = service;
        this.descriptor = descriptor;
        this.locks = new LinkedHashMap<>();
    }

    @NotNull
    public GxJobDescriptor getDescriptor() {
        return descriptor;
    }

    @NotNull
    public String getDisplayName() {
        return descriptor.toString();
    }

    void lock(@NotNull GxJobLockId lockId) {
        if (!locks.containsKey(lockId)) {
            locks.put(lockId, service.doLock(lockId));
        }
    }

    /**
     * Releases the locks in reverse order; a failing release is logged and the others still run.
     */
    void unlockAll() {
        List<Map.Entry<GxJobLockId, Object>> held = new ArrayList<>(locks.entrySet());
        locks.clear();
        for (int i = held.size() - 1; i >= 0; i--) {
            try {
                service.doUnlock(held.get(i).getKey(), held.get(i).getValue());
            } catch (Throwable th) {
                log.error("failed to release lock " + held.get(i).getKey(), th);
            }
        }
    }
}
