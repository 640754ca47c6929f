/*
 * Maps typed data keys to values and externalizes them as a run of key name and value pairs.
 * Storing null removes a key, and reading a missing key returns that key's default, so get cannot
 * tell an absent key from one holding its default. On read, names are turned back into keys
 * through FwDataKey.byName, and any pair whose name resolves to no key is dropped.
 */
package org.tmatesoft.framework.scheduler.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class FwData implements Externalizable {
    private static final long serialVersionUID = 1L;

    private final Map<FwDataKey<?>, Object> data;

    public FwData() {
        this.data = new HashMap<>();
    }

    public FwData(FwData x) {
        // Copies the map only; the values themselves are shared with x.
        this.data = new HashMap<>(x.data);
    }

    @SuppressWarnings("unchecked")
    public <X> X put(FwDataKey<X> k, X v) {
        if (v != null) {
            return (X)data.put(k, v);
        }
        // Null deletes the entry and returns the previous value, so put(k, null) works as remove.
        return (X)data.remove(k);
    }

    @SuppressWarnings("unchecked")
    public <X> X get(FwDataKey<X> k) {
        return (X)data.getOrDefault(k, k.getDefaultValue());
    }

    public Collection<FwDataKey<?>> keys() {
        return data.keySet();
    }

    @Override
    public String toString() {
        return data.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        return data.equals(((FwData)o).data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(data);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void writeExternal(ObjectOutput out) throws IOException {
        // No count or end marker is written; the reader treats the first IOException as the end of
        // data.
        for (FwDataKey<?> k: data.keySet()) {
            out.writeUTF(k.getName());
            out.writeObject(data.get(k));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws ClassNotFoundException {
        // Clearing first means a reused instance holds only the entries from this stream.
        data.clear();

        // Runs until readUTF or readObject throws an IOException; the entries read before that
        // point are kept.
        while (true) {
            try {
                String key = in.readUTF();
                Object value = in.readObject();
                FwDataKey keyObject = FwDataKey.byName(key);

                if (keyObject != null) {
                    data.put(keyObject, value);
                }
            } catch (IOException e) {
                break;
            }
        }
    }
}
