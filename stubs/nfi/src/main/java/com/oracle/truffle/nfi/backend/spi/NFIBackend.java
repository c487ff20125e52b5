// Stand-in: what a backend hands out.
package com.oracle.truffle.nfi.backend.spi;

import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

public interface NFIBackend {
    Object getSimpleType(NativeSimpleType type);

    Object createSignatureBuilder();

    Object lookupSymbol(String name);
}
