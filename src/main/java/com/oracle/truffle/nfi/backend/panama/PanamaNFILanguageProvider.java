/*
 * The entry that ServiceLoader finds; each create call returns a fresh PanamaNFILanguage.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.provider.TruffleLanguageProvider;

public final class PanamaNFILanguageProvider extends TruffleLanguageProvider {

    @Override
    public Object create() {
        return new PanamaNFILanguage();
    }
}
