/*
 * Runs one native call described on the command line. It starts the first language found by
 * ServiceLoader and uses that language's context as the NFI backend. It then builds a signature
 * word by word, calls the looked-up symbol through the signature library and prints what comes
 * back.
 */
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.provider.TruffleLanguageProvider;
import com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary;
import com.oracle.truffle.nfi.backend.spi.NFIBackend;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The host's part: calls the C function named first, with the return type that follows, then
 * pairs of argument type and value, and "..." where variadic arguments start. For example
 * {@code labs SINT64 SINT64 -42} prints 42.
 */
public class NativeCall {

    public static void main(String[] args) {
        // findFirst takes whichever provider the service loader yields first, and throws
        // NoSuchElementException when none is registered.
        TruffleLanguageProvider provider = ServiceLoader.load(TruffleLanguageProvider.class).findFirst().orElseThrow();
        NFIBackend backend = (NFIBackend) ((TruffleLanguage<?>) provider.create()).createContext();
        Object function = backend.lookupSymbol(args[0]);
        Object builder = backend.createSignatureBuilder();
        NFIBackendSignatureBuilderLibrary builders = LibraryFactory.resolve(NFIBackendSignatureBuilderLibrary.class).getUncached(builder);
        // valueOf matches the constant name exactly, so a misspelled or lower-case type word
        // throws IllegalArgumentException.
        NativeSimpleType retType = NativeSimpleType.valueOf(args[1]);
        builders.setReturnType(builder, backend.getSimpleType(retType));
        List<Object> values = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("...")) {
                // The marker takes no value word, which is why the loop continues. It records the
                // current argument count as the first variadic position.
                builders.makeVarargs(builder);
                continue;
            }
            NativeSimpleType type = NativeSimpleType.valueOf(args[i]);
            builders.addArgument(builder, backend.getSimpleType(type));
            // ++i consumes the value after the type word. For labs SINT64 SINT64 -42, i is 2 at
            // the type and 3 at -42, and the loop ends at 4. A trailing type word with no value
            // after it throws ArrayIndexOutOfBoundsException.
            values.add(parse(type, args[++i]));
        }
        Object signature = builders.build(builder);
        Object result = LibraryFactory.resolve(NFIBackendSignatureLibrary.class).getUncached(signature).call(signature, function, values.toArray());
        // A POINTER result comes back as an object, so it is read as its raw address to print a
        // number.
        if (retType == NativeSimpleType.POINTER) {
            result = LibraryFactory.resolve(BackendNativePointerLibrary.class).getUncached(result).asPointer(result);
        }
        System.out.println(result);
    }

    private static Object parse(NativeSimpleType type, String value) {
        return switch (type) {
            case SINT8 -> Byte.valueOf(value);
            case SINT16 -> Short.valueOf(value);
            case SINT32 -> Integer.valueOf(value);
            case SINT64 -> Long.valueOf(value);
            case FLOAT -> Float.valueOf(value);
            case DOUBLE -> Double.valueOf(value);
            default -> throw new IllegalArgumentException("No " + type + " value can be given on the command line");
        };
    }
}
