/*
 * A language whose every createContext call makes a new, independent Panama backend context.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.TruffleLanguage;

final class PanamaNFILanguage extends TruffleLanguage<PanamaNFIContext> {

    @Override
    public PanamaNFIContext createContext() {
        return new PanamaNFIContext();
    }
}
