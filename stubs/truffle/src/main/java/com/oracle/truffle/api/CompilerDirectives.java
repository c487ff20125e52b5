// Stand-in: there is no compiler here, so the directives do nothing.
package com.oracle.truffle.api;

public final class CompilerDirectives {
    private CompilerDirectives() {
    }

    /**
     * Does nothing here, whereas Truffle's version, when reached from compiled code, leaves that
     * code and invalidates it.
     */
    public static void transferToInterpreterAndInvalidate() {
    }

    public @interface TruffleBoundary {
    }

    public @interface CompilationFinal {
    }
}
