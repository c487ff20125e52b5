// Stand-in: a marker that nothing here reads.
package com.oracle.truffle.api.nodes;

public @interface DenyReplace {
}
