// Stand-in: no receiver here dispatches dynamically.
package com.oracle.truffle.api.library;

public class DynamicDispatchLibrary extends Library {
    @Override
    public boolean accepts(Object receiver) {
        return true;
    }

    public Class<?> dispatch(Object receiver) {
        return null;
    }
}
