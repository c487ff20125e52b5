// Stand-in: calls a native function through a built signature.
package com.oracle.truffle.nfi.backend.spi;

import com.oracle.truffle.api.library.Library;

public abstract class NFIBackendSignatureLibrary extends Library {
    public abstract Object call(Object signature, Object function, Object... args);
}
