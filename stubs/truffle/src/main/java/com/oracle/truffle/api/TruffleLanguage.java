// Stand-in: a language only creates its context here.
package com.oracle.truffle.api;

public abstract class TruffleLanguage<C> {
    /**
     * Public and without an Env here, whereas Truffle's createContext is protected and takes an
     * Env.
     */
    public abstract C createContext();
}
