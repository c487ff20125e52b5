// Stand-in: atomic access to a node's reference field, found by name.
package com.oracle.truffle.api.dsl;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import com.oracle.truffle.api.nodes.Node;

public final class InlineSupport {
    private InlineSupport() {
    }

    public @interface UnsafeAccessedField {
    }

    public static final class ReferenceField<T> {
        private final VarHandle handle;

        private ReferenceField(VarHandle handle) {
            this.handle = handle;
        }

        public static <T> ReferenceField<T> create(MethodHandles.Lookup lookup, String field, Class<T> type) {
            try {
                return new ReferenceField<>(lookup.findVarHandle(lookup.lookupClass(), field, type));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @SuppressWarnings("unchecked")
        public T getVolatile(Node node) {
            return (T) handle.getVolatile(node);
        }

        public boolean compareAndSet(Node node, T expect, T update) {
            return handle.compareAndSet(node, expect, update);
        }
    }
}
