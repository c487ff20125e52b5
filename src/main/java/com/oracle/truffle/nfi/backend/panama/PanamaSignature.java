/*
 * Holds a built native signature, its builder, and the shape data they share. The builder collects
 * a return type and an immutable ArgsState. Build turns these into a CachedSignatureInfo holding a
 * Panama downcall handle. The doGeneric paths compute each new state or info, while the doCached
 * paths only store or wrap one handed to them. call converts pointer arguments, puts the function
 * address first, invokes the handle and wraps a pointer result.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.util.Arrays;

final class PanamaSignature {

    private static final LibraryFactory<BackendNativePointerLibrary> POINTERS = LibraryFactory.resolve(BackendNativePointerLibrary.class);

    final CachedSignatureInfo signatureInfo;

    PanamaSignature(CachedSignatureInfo signatureInfo) {
        this.signatureInfo = signatureInfo;
    }

    static CachedSignatureInfo prepareSignatureInfo(PanamaType retType, ArgsState state, Node node) {
        MemoryLayout[] argLayouts = Arrays.stream(state.argTypes).map(t -> t.layout).toArray(MemoryLayout[]::new);
        // A VOID return has a null layout, so it selects a descriptor with no return value.
        FunctionDescriptor descriptor = retType.layout == null ? FunctionDescriptor.ofVoid(argLayouts) : FunctionDescriptor.of(retType.layout, argLayouts);
        // The variadic index counts declared arguments only, and -1 adds no option. For example,
        // fcntl declared with three ints and variadics at 2 gets firstVariadicArg(2).
        Linker.Option[] options = state.varargsIndex < 0 ? new Linker.Option[0] : new Linker.Option[]{Linker.Option.firstVariadicArg(state.varargsIndex)};
        // A handle made without a target address takes the function as a leading MemorySegment
        // parameter, which call fills in.
        return new CachedSignatureInfo(retType, state, Linker.nativeLinker().downcallHandle(descriptor, options));
    }

    private static MemorySegment pointer(Object value) {
        return MemorySegment.ofAddress(POINTERS.getUncached(value).asPointer(value));
    }

    Object call(Object function, Object... args) {
        PanamaType[] argTypes = signatureInfo.argsState().argTypes;
        // Slot 0 holds the function address, so argument i goes to slot i + 1. For example,
        // abs(-7) becomes [address of abs, -7].
        Object[] handleArgs = new Object[args.length + 1];
        handleArgs[0] = pointer(function);
        for (int i = 0; i < args.length; i++) {
            // Every argument needs a declared type here, variadic ones included. Non-pointer
            // values go in unchanged and must unbox to the layout's carrier, such as an Integer
            // for SINT32.
            handleArgs[i + 1] = argTypes[i].type == NativeSimpleType.POINTER ? pointer(args[i]) : args[i];
        }
        Object result;
        try {
            result = signatureInfo.downcallHandle().invokeWithArguments(handleArgs);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            // a downcall throws no checked exception
            throw new AssertionError(t);
        }
        // Other results come back boxed, for example Integer 7 from abs. A VOID return gives null.
        return signatureInfo.retType().type == NativeSimpleType.POINTER ? new NativePointer(((MemorySegment) result).address()) : result;
    }

    static final class PanamaSignatureBuilder {

        ArgsState argsState = ArgsState.NO_ARGS;
        PanamaType retType;

        /**
         * setReturnType must be called before build, because prepareSignatureInfo reads
         * retType.layout.
         */
        void setReturnType(Object type) {
            retType = (PanamaType) type;
        }

        void makeVarargs() {
            // The index is the argument count at the time of this call, so after two arguments the
            // variadics start at the third.
            argsState = argsState.makeVarargs();
        }

        static final class AddArgument {

            static void doCached(PanamaSignatureBuilder builder, PanamaType argType, PanamaType cachedType, ArgsState oldState, ArgsState newState) {
                builder.argsState = newState;
            }

            static void doGeneric(PanamaSignatureBuilder builder, PanamaType argType) {
                builder.argsState = builder.argsState.addArg(argType);
            }
        }

        static final class Build {

            static Object doCached(PanamaSignatureBuilder builder, Node node, PanamaType retType, ArgsState state, NFIBackendSignatureBuilderLibrary self, CachedSignatureInfo signatureInfo) {
                return new PanamaSignature(signatureInfo);
            }

            static Object doGeneric(PanamaSignatureBuilder builder, Node node, NFIBackendSignatureBuilderLibrary self) {
                return new PanamaSignature(prepareSignatureInfo(builder.retType, builder.argsState, node));
            }
        }
    }

    /**
     * Immutable, so that a cached state is never changed under its cache entry.
     */
    static final class ArgsState {

        static final ArgsState NO_ARGS = new ArgsState(new PanamaType[0], -1);

        final PanamaType[] argTypes;
        final int varargsIndex; // -1 when there are no variadic arguments

        private ArgsState(PanamaType[] argTypes, int varargsIndex) {
            this.argTypes = argTypes;
            this.varargsIndex = varargsIndex;
        }

        ArgsState addArg(PanamaType type) {
            // Adding SINT64 to [SINT32] gives a new [SINT32, SINT64] and keeps the variadic index.
            PanamaType[] newArgTypes = Arrays.copyOf(argTypes, argTypes.length + 1);
            newArgTypes[argTypes.length] = type;
            return new ArgsState(newArgTypes, varargsIndex);
        }

        ArgsState makeVarargs() {
            return new ArgsState(argTypes, argTypes.length);
        }
    }

    /**
     * Keeps the types that a handle was made from, so that call can read the argument and return
     * types back from the signature.
     */
    record CachedSignatureInfo(PanamaType retType, ArgsState argsState, MethodHandle downcallHandle) {
    }
}
