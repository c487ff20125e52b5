// Stand-in: reads the native address of a receiver.
package com.oracle.truffle.nfi.backend.spi;

import com.oracle.truffle.api.library.Library;

public abstract class BackendNativePointerLibrary extends Library {
    public abstract long asPointer(Object receiver);
}
