// Stand-in for the runtime module: only the members that the backend and its host call.
module org.graalvm.truffle {
    exports com.oracle.truffle.api;
    exports com.oracle.truffle.api.dsl;
    exports com.oracle.truffle.api.library;
    exports com.oracle.truffle.api.library.provider;
    exports com.oracle.truffle.api.nodes;
    exports com.oracle.truffle.api.provider;

    uses com.oracle.truffle.api.library.provider.EagerExportProvider;
}
