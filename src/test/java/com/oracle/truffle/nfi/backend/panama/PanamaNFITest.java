/*
 * Tests the backend against C library functions. It covers startup through ServiceLoader, sharing
 * of signature info by a cached builder library, a variadic call, rejection of type objects from
 * elsewhere, and pointers passed out and back in. The helpers build a signature through whichever
 * builder library a test gives, and call it through the uncached signature library.
 */
package com.oracle.truffle.nfi.backend.panama;

import static com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType.DOUBLE;
import static com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType.POINTER;
import static com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType.SINT32;
import static com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType.SINT64;
import static com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType.VOID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.provider.TruffleLanguageProvider;
import com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary;
import com.oracle.truffle.nfi.backend.spi.NFIBackend;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class PanamaNFITest {

    private static final LibraryFactory<NFIBackendSignatureBuilderLibrary> BUILDERS = LibraryFactory.resolve(NFIBackendSignatureBuilderLibrary.class);
    private static final LibraryFactory<NFIBackendSignatureLibrary> SIGNATURES = LibraryFactory.resolve(NFIBackendSignatureLibrary.class);
    /**
     * The fcntl command that duplicates a descriptor to the lowest free number at or above the
     * third argument.
     */
    private static final int F_DUPFD = 0;

    /**
     * JUnit makes a new instance per test, so each test has its own context and its own PanamaType
     * objects.
     */
    private final NFIBackend backend = new PanamaNFIContext();

    /**
     * Gives cached libraries a parent, which their adoption assertion requires.
     */
    private static final class Parent extends Node {
        <T extends Node> T adopt(T child) {
            return insert(child);
        }
    }

    /** Builds ret(args) with the given library; varargsAt is where variadic arguments start, or -1. */
    private PanamaSignature signature(NFIBackendSignatureBuilderLibrary builders, NativeSimpleType ret, int varargsAt, NativeSimpleType... args) {
        // Each signature gets a new builder, while the library passed in may be one cached library
        // shared across all these builders.
        Object builder = backend.createSignatureBuilder();
        builders.setReturnType(builder, backend.getSimpleType(ret));
        // The loop runs up to args.length inclusive, so varargsAt may equal the argument count.
        // With varargsAt 1 and one SINT32, makeVarargs comes after that argument and no variadic
        // argument follows.
        for (int i = 0; i <= args.length; i++) {
            if (i == varargsAt) {
                builders.makeVarargs(builder);
            }
            if (i < args.length) {
                builders.addArgument(builder, backend.getSimpleType(args[i]));
            }
        }
        return (PanamaSignature) builders.build(builder);
    }

    private Object call(PanamaSignature signature, String function, Object... args) {
        // The symbol is looked up again on every call, and an unknown name throws.
        return SIGNATURES.getUncached(signature).call(signature, backend.lookupSymbol(function), args);
    }

    @Test
    void startsFromServiceLoaderAndCalls() {
        // A named module must declare the service it loads, and addUses does so at run time; for
        // the unnamed module it does nothing.
        getClass().getModule().addUses(TruffleLanguageProvider.class);
        TruffleLanguageProvider provider = ServiceLoader.load(TruffleLanguageProvider.class).findFirst().orElseThrow();
        NFIBackend context = (NFIBackend) ((TruffleLanguage<?>) provider.create()).createContext();
        Object builder = context.createSignatureBuilder();
        NFIBackendSignatureBuilderLibrary builders = BUILDERS.getUncached(builder);
        builders.setReturnType(builder, context.getSimpleType(SINT32));
        builders.addArgument(builder, context.getSimpleType(SINT32));
        Object signature = builders.build(builder);
        assertEquals(7, SIGNATURES.getUncached(signature).call(signature, context.lookupSymbol("abs"), -7));
    }

    @Test
    void cachedBuilderSharesSignatureInfoPerShape() {
        // One cached library serves every builder in this test, so its caches see each shape in
        // turn.
        NFIBackendSignatureBuilderLibrary builders = new Parent().adopt(BUILDERS.create(backend.createSignatureBuilder()));
        PanamaSignature abs = signature(builders, SINT32, -1, SINT32);
        // The same return and argument types give the same info object, so no second downcall
        // handle is made.
        assertSame(abs.signatureInfo, signature(builders, SINT32, -1, SINT32).signatureInfo);
        PanamaSignature variadic = signature(builders, SINT32, 1, SINT32);
        // The same types with variadics at 1 form a different state, so they get their own info.
        assertNotSame(abs.signatureInfo, variadic.signatureInfo);
        assertEquals(7, call(abs, "abs", -7));
        // labs returns a boxed Long, so the expected value must be 5L for equals to hold.
        assertEquals(5L, call(signature(builders, SINT64, -1, SINT64), "labs", -5L));
        // the fourth shape goes past the three cached ones to the generic build
        assertEquals(2.0, call(signature(builders, DOUBLE, -1, DOUBLE), "sqrt", 4.0));
    }

    @Test
    void variadicCall() {
        PanamaSignature fcntl = signature(BUILDERS.getUncached(backend.createSignatureBuilder()), SINT32, 2, SINT32, SINT32, SINT32);
        // Duplicates standard output. fcntl gives -1 on failure, which fails the assertion.
        assertTrue((int) call(fcntl, "fcntl", 1, F_DUPFD, 100) >= 100);
    }

    @Test
    void rejectsTypesThatAreNotPanamaTypes() {
        Object builder = backend.createSignatureBuilder();
        // A String is not a PanamaType, so no specialization takes it and
        // UnsupportedSpecializationException is thrown instead of a ClassCastException.
        assertThrows(UnsupportedSpecializationException.class, () -> BUILDERS.getUncached(builder).addArgument(builder, "SINT32"));
        NFIBackendSignatureBuilderLibrary cached = new Parent().adopt(BUILDERS.create(builder));
        assertThrows(UnsupportedSpecializationException.class, () -> cached.addArgument(builder, "SINT32"));
    }

    @Test
    void pointersComeBackAndGoIn() {
        NFIBackendSignatureBuilderLibrary builders = BUILDERS.getUncached(backend.createSignatureBuilder());
        // malloc(16) is declared to return POINTER, so the result arrives wrapped in
        // NativePointer.
        Object memory = call(signature(builders, POINTER, -1, SINT64), "malloc", 16L);
        assertInstanceOf(NativePointer.class, memory);
        assertNotEquals(0L, LibraryFactory.resolve(BackendNativePointerLibrary.class).getUncached(memory).asPointer(memory));
        // The same NativePointer goes back in as a POINTER argument, where call turns it into a
        // MemorySegment.
        call(signature(builders, VOID, -1, POINTER), "free", memory);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> backend.lookupSymbol("no_such_function"));
        assertTrue(e.getMessage().contains("no_such_function"));
    }
}
