// Stand-in for the NFI module: the backend interface, its libraries and the simple types.
module com.oracle.truffle.truffle_nfi {
    requires transitive org.graalvm.truffle;

    exports com.oracle.truffle.nfi.backend.spi;
    exports com.oracle.truffle.nfi.backend.spi.types;
}
