// Stand-in: builds a signature from its return and argument types.
package com.oracle.truffle.nfi.backend.spi;

import com.oracle.truffle.api.library.Library;

public abstract class NFIBackendSignatureBuilderLibrary extends Library {
    public abstract void setReturnType(Object receiver, Object type);

    public abstract void addArgument(Object receiver, Object type);

    public abstract void makeVarargs(Object receiver);

    public abstract Object build(Object receiver);
}
