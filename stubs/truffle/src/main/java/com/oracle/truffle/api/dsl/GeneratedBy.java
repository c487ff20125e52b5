// Stand-in: names the class that generated code was generated from.
package com.oracle.truffle.api.dsl;

public @interface GeneratedBy {
    Class<?> value();
}
