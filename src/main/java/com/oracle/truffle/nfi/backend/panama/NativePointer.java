/*
 * Holds a native address as a value; asPointer reads the component back.
 */
package com.oracle.truffle.nfi.backend.panama;

record NativePointer(long asPointer) {
}
