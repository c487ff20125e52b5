// Stand-in: the simple types of a native signature.
package com.oracle.truffle.nfi.backend.spi.types;

/**
 * Truffle's NativeSimpleType also has unsigned and other types that this stub leaves out.
 */
public enum NativeSimpleType {
    VOID,
    SINT8,
    SINT16,
    SINT32,
    SINT64,
    FLOAT,
    DOUBLE,
    POINTER
}
