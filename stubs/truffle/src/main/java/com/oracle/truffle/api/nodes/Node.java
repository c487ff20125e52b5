// Stand-in: a node knows the parent that adopted it.
package com.oracle.truffle.api.nodes;

public abstract class Node {
    private Node parent;

    public final Node getParent() {
        return parent;
    }

    protected final <T extends Node> T insert(T newChild) {
        ((Node) newChild).parent = this;
        return newChild;
    }
}
