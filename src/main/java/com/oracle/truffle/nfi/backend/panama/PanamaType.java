/*
 * Pairs a simple type with the Panama layout used for it in downcall descriptors.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.ValueLayout;

final class PanamaType {

    final NativeSimpleType type;
    final MemoryLayout layout; // null for VOID

    PanamaType(NativeSimpleType type) {
        this.type = type;
        // The switch has no default, so a new NativeSimpleType constant stops compilation until it
        // is mapped here.
        this.layout = switch (type) {
            case VOID -> null;
            case SINT8 -> ValueLayout.JAVA_BYTE;
            case SINT16 -> ValueLayout.JAVA_SHORT;
            case SINT32 -> ValueLayout.JAVA_INT;
            case SINT64 -> ValueLayout.JAVA_LONG;
            case FLOAT -> ValueLayout.JAVA_FLOAT;
            case DOUBLE -> ValueLayout.JAVA_DOUBLE;
            case POINTER -> ValueLayout.ADDRESS;
        };
    }
}
