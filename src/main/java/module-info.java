/**
 * Declares the Panama NFI backend module, the GraalVM and Truffle modules it needs, and registers
 * its language provider and eager export provider as services.
 */
module com.oracle.truffle.truffle_nfi_panama {
    requires transitive org.graalvm.word;
    requires org.graalvm.truffle;
    requires com.oracle.truffle.truffle_nfi;

    provides com.oracle.truffle.api.provider.TruffleLanguageProvider with com.oracle.truffle.nfi.backend.panama.PanamaNFILanguageProvider;

    provides com.oracle.truffle.api.library.provider.EagerExportProvider with
                    com.oracle.truffle.nfi.backend.panama.NativePointerGen.BackendNativePointerLibraryEagerProvider;
}
