/*
 * Bundles three functions for following a scheduled job: a supplier that gives a starting value, a
 * fold that merges each job descriptor into that value, and a predicate on the descriptor. The
 * static factories build these through the private Adapter, which only delegates to them. Every
 * factory except defaultTracker ORs in the completion test. The predicate therefore turns true
 * once the descriptor is null, has a negative id or reports a completed state.
 */
package org.tmatesoft.framework.scheduler;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public interface IFwJobTracker<T> extends BiFunction<FwJobDescriptor, T, T>, Supplier<T>, Predicate<FwJobDescriptor> {

    static IFwJobTracker<FwJobDescriptor> defaultTracker() {
        // The predicate is always true and the fold returns the descriptor itself, so the tracked
        // value is simply the latest descriptor, starting from null.
        return new Adapter<>(() -> null, (d, t) -> d, d -> true);
    }

    static IFwJobTracker<FwJobDescriptor> completionTracker() {
        return new Adapter<>(() -> null, (d, t) -> d, onJobCompletion());
    }

    static IFwJobTracker<FwJobDescriptor> stateTracker(FwJobState... states) {
        Predicate<FwJobDescriptor> c = onJobCompletion();
        Predicate<FwJobDescriptor> s = matchesState(states);
        return new Adapter<>(() -> null, (d, t) -> d, c.or(s));
    }

    static IFwJobTracker<FwJobDescriptor> notStateTracker(FwJobState... states) {
        Predicate<FwJobDescriptor> c = onJobCompletion();
        Predicate<FwJobDescriptor> s = matchesState(states);
        // True on completion or when the state is none of the given states. With null or no
        // states, matchesState is false, so its negation makes this true for every descriptor.
        return new Adapter<>(() -> null, (d, t) -> d, c.or(s.negate()));
    }

    static <T> IFwJobTracker<List<T>> collectingTracker(
            Supplier<List<T>> supplier,
            Function<FwJobDescriptor, T> provider,
            BiFunction<List<T>, T, Boolean> predicate
    ) {
        return new Adapter<>(
                supplier,
                (d, t) -> {
                    T o = provider.apply(d);
                    // The predicate sees both the list collected so far and the candidate, so it
                    // can reject a value by looking at what is already there. The same list is
                    // changed in place and returned.
                    if (predicate.apply(t, o)) {
                        t.add(o);
                    }
                    return t;
                },
                onJobCompletion()
        );
    }

    static <T> IFwJobTracker<T> tracker(T v, BiFunction<FwJobDescriptor, T, T> function, Predicate<FwJobDescriptor> predicate) {
        return new Adapter<>(() -> v, function, predicate.or(onJobCompletion()));
    }

    static Predicate<FwJobDescriptor> onJobCompletion() {
        // Null is tested first, so getId and getState are never called on a null descriptor; a
        // negative id also counts as finished.
        return d -> d == null || d.getId() < 0 || d.getState().isCompleted();
    }

    static Predicate<FwJobDescriptor> matchesState(FwJobState... states) {
        return d -> d != null && states != null && Arrays.stream(states).anyMatch(x -> d.getState().equals(x));
    }

    class Adapter<T> implements IFwJobTracker<T> {
        private final Supplier<T> supplier;
        private final BiFunction<FwJobDescriptor, T, T> function;
        private final Predicate<FwJobDescriptor> predicate;

        private Adapter(Supplier<T> supplier, BiFunction<FwJobDescriptor, T, T> function, Predicate<FwJobDescriptor> predicate) {
            this.supplier = supplier;
            this.function = function;
            this.predicate = predicate;
        }

        @Override
        public T apply(FwJobDescriptor schedulerJobDescriptor, T t) {
            return function.apply(schedulerJobDescriptor, t);
        }

        @Override
        public T get() {
            return supplier.get();
        }

        @Override
        public boolean test(FwJobDescriptor schedulerJobDescriptor) {
            return predicate.test(schedulerJobDescriptor);
        }
    }
}
