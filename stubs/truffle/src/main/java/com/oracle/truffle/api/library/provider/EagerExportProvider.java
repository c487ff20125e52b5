// Stand-in: registers a library's exports before they are looked up.
package com.oracle.truffle.api.library.provider;

public interface EagerExportProvider {
    void ensureRegistered();

    String getLibraryClassName();
}
