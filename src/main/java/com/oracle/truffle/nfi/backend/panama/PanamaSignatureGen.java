/*
 * Exports NFIBackendSignatureLibrary for PanamaSignature. The static block registers one export,
 * and both of its forms pass call on to PanamaSignature.call with the function and arguments
 * unchanged. There is no eager provider here, so registration happens only when something
 * initializes this class.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.nodes.UnadoptableNode;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;

@GeneratedBy(PanamaSignature.class)
final class PanamaSignatureGen {

    static {
        // Registers under PanamaSignature exactly, so the export is found by the receiver's
        // runtime class.
        LibraryExport.register(PanamaSignature.class, new NFIBackendSignatureLibraryExports());
    }

    private PanamaSignatureGen() {
    }

    @GeneratedBy(PanamaSignature.class)
    private static final class NFIBackendSignatureLibraryExports extends LibraryExport<NFIBackendSignatureLibrary> {

        private NFIBackendSignatureLibraryExports() {
            super(NFIBackendSignatureLibrary.class, PanamaSignature.class, false, false, 0);
        }

        @Override
        protected NFIBackendSignatureLibrary createUncached(Object receiver) {
            assert receiver instanceof PanamaSignature;
            // Neither form holds per-receiver state, so one instance serves any PanamaSignature.
            // The assert runs only with assertions enabled.
            return new Uncached();
        }

        @Override
        protected NFIBackendSignatureLibrary createCached(Object receiver) {
            assert receiver instanceof PanamaSignature;
            return new Cached();
        }

        @GeneratedBy(PanamaSignature.class)
        private static final class Cached extends NFIBackendSignatureLibrary {

            @Override
            public boolean accepts(Object receiver) {
                return receiver instanceof PanamaSignature;
            }

            @Override
            public Object call(Object receiver, Object function, Object... args) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // An unadopted cached form fails this assertion, so insert it under a parent node
                // before calling.
                assert NFIBackendSignatureLibraryExports.assertAdopted(this);
                return ((PanamaSignature) receiver).call(function, args);
            }
        }

        @GeneratedBy(PanamaSignature.class)
        private static final class Uncached extends NFIBackendSignatureLibrary implements UnadoptableNode {

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                return receiver instanceof PanamaSignature;
            }

            /**
             * TruffleBoundary keeps this path, including the native call, out of compiled code.
             */
            @Override
            @CompilerDirectives.TruffleBoundary
            public Object call(Object receiver, Object function, Object... args) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((PanamaSignature) receiver).call(function, args);
            }
        }
    }
}
