/*
 * Exports BackendNativePointerLibrary for NativePointer receivers. Initializing the class runs the
 * static block, which registers one export. The cached and uncached forms that this export creates
 * both read the record's address and keep no state of their own. The nested eager provider can
 * force that initialization before a library is used, by calling init.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.provider.EagerExportProvider;
import com.oracle.truffle.api.nodes.UnadoptableNode;
import com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary;

@GeneratedBy(NativePointer.class)
final class NativePointerGen {

    static {
        // Runs once, when the class is initialized, so the export is registered at most once per
        // loading of this class.
        LibraryExport.register(NativePointer.class, new BackendNativePointerLibraryExports());
    }

    private NativePointerGen() {
    }

    /**
     * Calling any static method initializes the class, so this empty body is enough to run the
     * registration above.
     */
    private static void init() {
        // initializing this class registers the export
    }

    public static final class BackendNativePointerLibraryEagerProvider implements EagerExportProvider {

        @Override
        public void ensureRegistered() {
            NativePointerGen.init();
        }

        @Override
        public String getLibraryClassName() {
            // This string must equal the fully qualified name of BackendNativePointerLibrary. It
            // is plain text, so a rename of that class does not change it.
            return "com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary";
        }
    }

    @GeneratedBy(NativePointer.class)
    private static final class BackendNativePointerLibraryExports extends LibraryExport<BackendNativePointerLibrary> {

        private BackendNativePointerLibraryExports() {
            super(BackendNativePointerLibrary.class, NativePointer.class, false, false, 0);
        }

        @Override
        protected BackendNativePointerLibrary createUncached(Object receiver) {
            assert receiver instanceof NativePointer;
            return new Uncached();
        }

        @Override
        protected BackendNativePointerLibrary createCached(Object receiver) {
            assert receiver instanceof NativePointer;
            return new Cached();
        }

        @GeneratedBy(NativePointer.class)
        private static final class Cached extends BackendNativePointerLibrary {

            @Override
            public boolean accepts(Object receiver) {
                return receiver instanceof NativePointer;
            }

            @Override
            public long asPointer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The cached form expects to have been inserted under a parent node first, and
                // with assertions enabled an unadopted one fails here. The uncached form is an
                // UnadoptableNode and skips this check.
                assert BackendNativePointerLibraryExports.assertAdopted(this);
                return ((NativePointer) receiver).asPointer();
            }
        }

        @GeneratedBy(NativePointer.class)
        private static final class Uncached extends BackendNativePointerLibrary implements UnadoptableNode {

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                return receiver instanceof NativePointer;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long asPointer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NativePointer) receiver).asPointer();
            }
        }
    }
}
