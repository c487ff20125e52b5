// Stand-in: the service through which the runtime finds and creates a language.
package com.oracle.truffle.api.provider;

public abstract class TruffleLanguageProvider {
    public abstract Object create();
}
