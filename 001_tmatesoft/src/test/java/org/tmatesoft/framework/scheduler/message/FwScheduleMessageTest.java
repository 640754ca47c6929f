package org.tmatesoft.framework.scheduler.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.slf4j.event.Level;
import org.tmatesoft.framework.scheduler.FwJobDescriptor;
import org.tmatesoft.framework.scheduler.FwJobState;
import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.IFwScopeType;
import org.tmatesoft.framework.scheduler.data.FwCommonDataKeys;
import org.tmatesoft.framework.scheduler.data.FwData;
import org.tmatesoft.framework.scheduler.data.FwScopeData;
import org.tmatesoft.framework.scheduler.message.FwScopeChangedMessage.ChangeType;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The message topic merges equal pending messages, so equality must tell apart every two messages
 * that ask for different work.
 */
class FwScheduleMessageTest {

    enum ScopeType implements IFwScopeType {
        REPOSITORY
    }

    private static final FwScope SCOPE_1 = new FwScope(ScopeType.REPOSITORY, 1);
    private static final FwScope SCOPE_2 = new FwScope(ScopeType.REPOSITORY, 2);

    private static FwJobDescriptor job(FwScope scope, String uuid) {
        return FwJobDescriptor.builder().setScope(scope).setName("data").setUuid(uuid)
                .setState(FwJobState.SUBMITTED).build();
    }

    @Test
    void onlyEqualMessagesMerge() {
        Set<FwScheduleMessage> pending = new LinkedHashSet<>();
        pending.add(new FwFetchAndRunRequest());
        pending.add(new FwFetchAndRunRequest());
        pending.add(new FwScheduleRequest(job(SCOPE_1, "a")));
        pending.add(new FwScheduleRequest(job(SCOPE_1, "a")));
        pending.add(new FwScheduleRequest(job(SCOPE_1, "b")));
        pending.add(new FwCancelRequest(job(SCOPE_1, "a")));
        pending.add(new FwJobChangedMessage(job(SCOPE_1, "a")));
        pending.add(new FwScopeChangedMessage(SCOPE_1, EnumSet.of(ChangeType.SCHEDULED)));
        pending.add(new FwScopeChangedMessage(SCOPE_1, EnumSet.of(ChangeType.SCHEDULED)));
        pending.add(new FwScopeChangedMessage(SCOPE_2, EnumSet.of(ChangeType.SCHEDULED)));
        pending.add(new FwScopeChangedMessage(SCOPE_1, EnumSet.of(ChangeType.META_DATA)));
        pending.add(new FwSettingsChangedMessage(null));
        pending.add(new FwSettingsChangedMessage(null));

        assertEquals(9, pending.size());
    }

    private static Object copy(Object message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }

    @Test
    void messagesCrossNodesIntact() throws Exception {
        FwScopeChangedMessage changed = new FwScopeChangedMessage(SCOPE_2, EnumSet.of(ChangeType.COMPLETED, ChangeType.CHANGED));
        assertEquals(changed, copy(changed));

        FwData data = new FwData();
        data.put(FwCommonDataKeys.LOG_LEVEL, Level.WARN);
        FwJobDescriptor job = FwJobDescriptor.builder(job(SCOPE_2, "c")).setPayload(new FwScopeData<>(data, new FwData())).build();
        FwScheduleRequest read = (FwScheduleRequest) copy(new FwScheduleRequest(job));
        assertEquals(FwScheduleMessage.Type.SCHEDULE_REQUEST, read.getType());
        assertEquals("c", read.getDescriptor().getUuid());
        assertEquals(data, ((FwScopeData<?>) read.getDescriptor().getPayload()).getData());
    }
}
