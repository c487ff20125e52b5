// Stand-in: the export of a library for one receiver class.
package com.oracle.truffle.api.library;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.oracle.truffle.api.nodes.Node;

public abstract class LibraryExport<T extends Library> {
    private static final Map<List<Class<?>>, LibraryExport<?>> EXPORTS = new ConcurrentHashMap<>();

    private final Class<? extends T> library;

    protected LibraryExport(Class<? extends T> library, Class<?> receiverClass, boolean defaultExport, boolean aot, int aotPriority) {
        // Only the library is kept here, whereas Truffle's export also keeps the receiver class
        // and the default and AOT settings.
        this.library = library;
    }

    public static void register(Class<?> receiverClass, LibraryExport<?>... exports) {
        for (LibraryExport<?> export : exports) {
            EXPORTS.put(List.of(export.library, receiverClass), export);
        }
    }

    static LibraryExport<?> lookup(Class<?> library, Class<?> receiverClass) {
        return EXPORTS.get(List.of(library, receiverClass));
    }

    protected abstract T createUncached(Object receiver);

    protected abstract T createCached(Object receiver);

    protected static boolean assertAdopted(Node node) {
        return node.getParent() != null;
    }
}
