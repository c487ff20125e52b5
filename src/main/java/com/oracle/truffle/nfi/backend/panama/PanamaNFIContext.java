/*
 * Serves as the Panama backend of one context. It hands out one shared PanamaType per simple type,
 * creates new signature builders, and returns symbol addresses found by the native linker's
 * default lookup.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.nfi.backend.spi.NFIBackend;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.util.Arrays;

final class PanamaNFIContext implements NFIBackend {

    // The generated caches compare types by identity, so each simple type has one instance.
    private final PanamaType[] simpleTypes = Arrays.stream(NativeSimpleType.values()).map(PanamaType::new).toArray(PanamaType[]::new);

    @Override
    public Object getSimpleType(NativeSimpleType type) {
        // Indexing by ordinal works because the array was filled in values() order.
        return simpleTypes[type.ordinal()];
    }

    @Override
    public Object createSignatureBuilder() {
        return new PanamaSignature.PanamaSignatureBuilder();
    }

    @Override
    public Object lookupSymbol(String name) {
        // An unknown name throws IllegalArgumentException naming the symbol, instead of returning
        // null.
        MemorySegment symbol = Linker.nativeLinker().defaultLookup().find(name).orElseThrow(() -> new IllegalArgumentException("Symbol not found: " + name));
        return new NativePointer(symbol.address());
    }
}
