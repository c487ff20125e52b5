// Stand-in: finds the export of a library for a receiver and creates its cached and uncached forms.
package com.oracle.truffle.api.library;

import java.util.ServiceLoader;

import com.oracle.truffle.api.library.provider.EagerExportProvider;

public final class LibraryFactory<T extends Library> {
    private final Class<T> library;

    private LibraryFactory(Class<T> library) {
        this.library = library;
    }

    public static <T extends Library> LibraryFactory<T> resolve(Class<T> library) {
        for (EagerExportProvider provider : ServiceLoader.load(EagerExportProvider.class)) {
            if (provider.getLibraryClassName().equals(library.getName())) {
                provider.ensureRegistered();
            }
        }
        return new LibraryFactory<>(library);
    }

    /** Only a library that is not abstract has an uncached form that takes any receiver. */
    public T getUncached() {
        try {
            // Truffle's getUncached() instead returns a dispatching form for any library.
            return library.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No receiver-independent form of " + library.getName(), e);
        }
    }

    public T getUncached(Object receiver) {
        return library.cast(export(receiver).createUncached(receiver));
    }

    public T create(Object receiver) {
        return library.cast(export(receiver).createCached(receiver));
    }

    private LibraryExport<?> export(Object receiver) {
        Class<?> receiverClass = receiver.getClass();
        LibraryExport<?> export = LibraryExport.lookup(library, receiverClass);
        if (export == null) {
            try {
                // A receiver's export registers itself when its generated class is initialized.
                Class.forName(receiverClass.getPackageName() + "." + receiverClass.getSimpleName() + "Gen", true, receiverClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                // no generated class: no export
            }
            export = LibraryExport.lookup(library, receiverClass);
        }
        if (export == null) {
            throw new IllegalArgumentException("No export of " + library.getName() + " for " + receiverClass.getName());
        }
        return export;
    }
}
