// Stand-in: the marker of generated specialization data.
package com.oracle.truffle.api.dsl;

public final class DSLSupport {
    private DSLSupport() {
    }

    public interface SpecializationDataNode {
    }
}
