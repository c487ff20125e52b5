// Stand-in: the base of all libraries.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;

public abstract class Library extends Node {
    public abstract boolean accepts(Object receiver);
}
