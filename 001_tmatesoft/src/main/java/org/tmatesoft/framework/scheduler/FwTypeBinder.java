/*
 * Abstract hook that supplies the scope-state enum classes, each job's payload class and a scope
 * ordering function.
 */
package org.tmatesoft.framework.scheduler;

import java.io.Serializable;
import java.util.function.BiFunction;

public abstract class FwTypeBinder {

    public abstract Class<? extends Enum<?>>[] getScopeStateTypes();

    public abstract Class<? extends Serializable> getPayloadType(FwJobDescriptor jobDescriptor);

    public abstract BiFunction<FwScope, FwScope, Boolean> getScopeTreeOrder();

}
