// Stand-in: marks a node that is never adopted.
package com.oracle.truffle.api.nodes;

public interface UnadoptableNode {
}
