// Stand-in: thrown when no specialization takes the given values.
package com.oracle.truffle.api.dsl;

import com.oracle.truffle.api.nodes.Node;

public final class UnsupportedSpecializationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnsupportedSpecializationException(Node node, Node[] suppliedNodes, Object... suppliedValues) {
        // Keeps neither the node nor the values, unlike Truffle, whose getters return them.
        super("Unexpected values provided for " + node + ": " + java.util.Arrays.toString(suppliedValues));
    }
}
