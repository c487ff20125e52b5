/*
 * Implements the NFIBackendSignatureBuilderLibrary messages for
 * PanamaSignature.PanamaSignatureBuilder receivers by registering an export that hands out a
 * cached or an uncached library node, both forwarding addArgument, setReturnType, makeVarargs and
 * build to the builder and to its AddArgument and Build specializations. The cached node keeps a
 * bitmask in state_0_ plus two caches. The addArgument cache holds one (argsState, type)
 * transition with its precomputed next state. The build cache is a list of up to three (argsState,
 * retType) entries, each with prepared signature info. When a cache is exhausted, the node
 * switches that message to its generic specialization and drops the cache. The fast path only
 * reads state and caches; any miss invalidates compiled code and runs an AndSpecialize method that
 * publishes entries with compareAndSet before setting bits. The uncached node always takes the
 * generic path behind a TruffleBoundary.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.UnadoptableNode;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;

import java.lang.invoke.MethodHandles;

@GeneratedBy(PanamaSignature.PanamaSignatureBuilder.class)
final class PanamaSignatureBuilderGen {
    /**
     * Resolved once and used only by the accepts assertions, which check that a builder receiver
     * reports no dynamic dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Registration runs when this class is initialized, tying the export to the builder class
        // so library lookups for builder receivers reach these nodes.
        LibraryExport.register(PanamaSignature.PanamaSignatureBuilder.class, new NFIBackendSignatureBuilderLibraryExports());
    }

    private PanamaSignatureBuilderGen() {
    }

    @GeneratedBy(PanamaSignature.PanamaSignatureBuilder.class)
    private static final class NFIBackendSignatureBuilderLibraryExports extends LibraryExport<NFIBackendSignatureBuilderLibrary> {

        private NFIBackendSignatureBuilderLibraryExports() {
            // Binds this export to the signature builder library and to the builder receiver
            // class; the remaining arguments are passed as constants.
            super(NFIBackendSignatureBuilderLibrary.class, PanamaSignature.PanamaSignatureBuilder.class, false, false, 0);
        }

        @Override
        protected NFIBackendSignatureBuilderLibrary createUncached(Object receiver) {
            assert receiver instanceof PanamaSignature.PanamaSignatureBuilder;
            // The uncached node holds no per-receiver data, so a fresh instance serves any builder
            // receiver.
            return new Uncached();
        }

        @Override
        protected NFIBackendSignatureBuilderLibrary createCached(Object receiver) {
            assert receiver instanceof PanamaSignature.PanamaSignatureBuilder;
            // Each cached node owns its own state bits and caches, so every call site specializes
            // independently.
            return new Cached();
        }

        @GeneratedBy(PanamaSignature.PanamaSignatureBuilder.class)
        private static final class Cached extends NFIBackendSignatureBuilderLibrary {
            /**
             * These updaters give atomic getVolatile and compareAndSet access to the cache fields,
             * which they find by the string names given here; renaming a field means changing its
             * string too.
             */
            static final InlineSupport.ReferenceField<Cached.AddArgumentCachedData> ADD_ARGUMENT_CACHED_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "addArgument_cached_cache",
                            Cached.AddArgumentCachedData.class);
            static final InlineSupport.ReferenceField<Cached.BuildCachedData> BUILD_CACHED_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "build_cached_cache",
                            Cached.BuildCachedData.class);

            /**
             * Bit 0b1 marks the cached addArgument specialization, 0b10 the generic addArgument,
             * 0b100 the cached build and 0b1000 the generic build; zero means nothing has run yet,
             * so the first call of each message always goes through its AndSpecialize method.
             */
            @CompilerDirectives.CompilationFinal private int state_0_;
            /**
             * Holds at most one entry; it stays null until the first PanamaType argument and is
             * set back to null once generic addArgument is activated.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private Cached.AddArgumentCachedData addArgument_cached_cache;
            /**
             * Head of a singly linked list with the newest entry first, never longer than three;
             * it is null before the first build and after the switch to generic build.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private Cached.BuildCachedData build_cached_cache;

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof PanamaSignature.PanamaSignatureBuilder) || PanamaSignatureBuilderGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null :
                                "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Only the instanceof check decides acceptance; the assertion above adds nothing
                // when assertions are off.
                return receiver instanceof PanamaSignature.PanamaSignatureBuilder;
            }

            @Override
            public void addArgument(Object receiver, Object type) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // A cached node must be adopted into a node tree before its messages are used.
                assert NFIBackendSignatureBuilderLibraryExports.assertAdopted(this);
                PanamaSignature.PanamaSignatureBuilder builder = (PanamaSignature.PanamaSignatureBuilder) receiver;
                int state = state_0_;
                // With neither addArgument bit set there is nothing to try, so control goes
                // straight to specialization.
                if ((state & 0b11) != 0 /* is-active addArgument(PanamaSignatureBuilder, PanamaType) || addArgument(PanamaSignatureBuilder, Object) */) {
                    if (type instanceof PanamaType) {
                        PanamaType argType = (PanamaType) type;
                        if ((state & 0b1) != 0 /* is-active addArgument(PanamaSignatureBuilder, PanamaType) */) {
                            Cached.AddArgumentCachedData cached = addArgument_cached_cache;
                            if (cached != null) {
                                // Both the builder's current args state and the type must match by
                                // identity, because doCached receives newState_, which is only
                                // correct for exactly that transition.
                                if (builder.argsState == cached.oldState_) {
                                    if (argType == cached.cachedType_) {
                                        PanamaSignature.PanamaSignatureBuilder.AddArgument.doCached(builder, argType, cached.cachedType_, cached.oldState_, cached.newState_);
                                        return;
                                    }
                                }
                            }
                        }
                        // After a cached miss this branch runs only if the generic bit is set;
                        // with just the cached bit set, a miss falls through to respecialization.
                        if ((state & 0b10) != 0 /* is-active addArgument(PanamaSignatureBuilder, Object) */) {
                            PanamaSignature.PanamaSignatureBuilder.AddArgument.doGeneric(builder, argType);
                            return;
                        }
                    }
                }
                // Compiled code built on the current state is invalidated before the state is
                // changed below.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                addArgumentAndSpecialize(builder, type);
            }

            private void addArgumentAndSpecialize(PanamaSignature.PanamaSignatureBuilder builder, Object type) {
                int state = state_0_;
                if (type instanceof PanamaType) {
                    PanamaType argType = (PanamaType) type;
                    // Once generic addArgument is active no new cache entry is made, and the code
                    // goes directly to doGeneric.
                    if ((state & 0b10) == 0 /* is-not addArgument(PanamaSignatureBuilder, Object) */) {
                        while (true) {
                            int count0_ = 0;
                            Cached.AddArgumentCachedData cached = ADD_ARGUMENT_CACHED_CACHE_UPDATER.getVolatile(this);
                            Cached.AddArgumentCachedData currentHead_ = cached;
                            if (cached != null) {
                                // A mismatch counts the single existing entry, and with a limit of
                                // one a second distinct pair gives up on caching: after an entry
                                // for state S0 and type T, a call in state S1 leaves count0_ at 1
                                // and cached null, so the loop breaks to the generic path.
                                if ((builder.argsState != cached.oldState_) //
                                                || (argType != cached.cachedType_)) {
                                    count0_++;
                                    cached = null;
                                }
                            }
                            if (cached == null && count0_ < 1) {
                                cached = new Cached.AddArgumentCachedData();
                                cached.cachedType_ = argType;
                                cached.oldState_ = builder.argsState;
                                // The next args state is computed once here with addArg, so later
                                // hits reuse it instead of recomputing it.
                                cached.newState_ = cached.oldState_.addArg(cached.cachedType_);
                                // If another thread replaced the field in the meantime, the loop
                                // rereads it and decides again rather than overwriting that entry.
                                if (!ADD_ARGUMENT_CACHED_CACHE_UPDATER.compareAndSet(this, currentHead_, cached)) {
                                    continue; // retry
                                }
                                // The bit is set only after the entry has been published.
                                state |= 0b1 /* add-active addArgument(PanamaSignatureBuilder, PanamaType) */;
                                state_0_ = state;
                            }
                            if (cached != null) {
                                PanamaSignature.PanamaSignatureBuilder.AddArgument.doCached(builder, argType, cached.cachedType_, cached.oldState_, cached.newState_);
                                return;
                            }
                            break;
                        }
                    }
                    // Switching to generic drops the cached entry and clears its bit, so from now
                    // on the fast path tries only doGeneric.
                    addArgument_cached_cache = null;
                    state = (state & 0xfffffffe) /* remove-active addArgument(PanamaSignatureBuilder, PanamaType) */;
                    state |= 0b10 /* add-active addArgument(PanamaSignatureBuilder, Object) */;
                    state_0_ = state;
                    PanamaSignature.PanamaSignatureBuilder.AddArgument.doGeneric(builder, argType);
                    return;
                }
                // Only PanamaType arguments are supported; any other type raises this exception,
                // which carries the builder and the type.
                throw new UnsupportedSpecializationException(this, null, builder, type);
            }

            @Override
            @ExplodeLoop
            public Object build(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert NFIBackendSignatureBuilderLibraryExports.assertAdopted(this);
                PanamaSignature.PanamaSignatureBuilder builder = (PanamaSignature.PanamaSignatureBuilder) receiver;
                int state = state_0_;
                // Mask 0b1100 covers both build specializations; with neither set, control goes
                // straight to specialization.
                if ((state & 0b1100) != 0 /* is-active build(PanamaSignatureBuilder, Node, PanamaType, ArgsState, NFIBackendSignatureBuilderLibrary, CachedSignatureInfo) || build(PanamaSignatureBuilder, Node, NFIBackendSignatureBuilderLibrary) */) {
                    if ((state & 0b100) != 0 /* is-active build(PanamaSignatureBuilder, Node, PanamaType, ArgsState, NFIBackendSignatureBuilderLibrary, CachedSignatureInfo) */) {
                        // Walks the list newest first; ExplodeLoop unrolls this loop in compiled
                        // code, which the cache limit of three keeps bounded.
                        for (Cached.BuildCachedData cur = build_cached_cache; cur != null; cur = cur.next_) {
                            if (builder.argsState == cur.cachedState_) {
                                if (builder.retType == cur.cachedRetType_) {
                                    // This node is passed twice, once as the Node argument and
                                    // once as the library argument of the specialization.
                                    return PanamaSignature.PanamaSignatureBuilder.Build.doCached(builder, this, cur.cachedRetType_, cur.cachedState_, this, cur.cachedSignatureInfo_);
                                }
                            }
                        }
                    }
                    if ((state & 0b1000) != 0 /* is-active build(PanamaSignatureBuilder, Node, NFIBackendSignatureBuilderLibrary) */) {
                        return PanamaSignature.PanamaSignatureBuilder.Build.doGeneric(builder, this, this);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return buildAndSpecialize(builder);
            }

            private Object buildAndSpecialize(PanamaSignature.PanamaSignatureBuilder builder) {
                int state = state_0_;
                if ((state & 0b1000) == 0 /* is-not build(PanamaSignatureBuilder, Node, NFIBackendSignatureBuilderLibrary) */) {
                    while (true) {
                        int count0_ = 0;
                        Cached.BuildCachedData cached = BUILD_CACHED_CACHE_UPDATER.getVolatile(this);
                        Cached.BuildCachedData currentHead_ = cached;
                        // A matching entry ends the scan with cached still set; each non-matching
                        // entry adds one to count0_.
                        for (; cached != null; cached = cached.next_) {
                            if ((builder.argsState == cached.cachedState_) && (builder.retType == cached.cachedRetType_)) {
                                break;
                            }
                            count0_++;
                        }
                        // At most three entries are kept: with (S0,R0), (S1,R0) and (S0,R1)
                        // cached, a call with (S1,R1) scans all three, leaves count0_ at 3 and
                        // cached null, and so breaks out to the generic build below.
                        if (cached == null && count0_ < 3) {
                            // The new entry links to the head that was read, so the list grows at
                            // its front and older entries stay reachable.
                            cached = new Cached.BuildCachedData(currentHead_);
                            cached.cachedRetType_ = builder.retType;
                            cached.cachedState_ = builder.argsState;
                            // Signature info is prepared once per entry, with this node as
                            // context, and every later hit on that entry reuses it.
                            cached.cachedSignatureInfo_ = PanamaSignature.prepareSignatureInfo(cached.cachedRetType_, cached.cachedState_, this);
                            // On a lost race the loop rescans the new list, which may now already
                            // hold a matching entry.
                            if (!BUILD_CACHED_CACHE_UPDATER.compareAndSet(this, currentHead_, cached)) {
                                continue; // retry
                            }
                            state |= 0b100 /* add-active build(PanamaSignatureBuilder, Node, PanamaType, ArgsState, NFIBackendSignatureBuilderLibrary, CachedSignatureInfo) */;
                            state_0_ = state;
                        }
                        if (cached != null) {
                            return PanamaSignature.PanamaSignatureBuilder.Build.doCached(builder, this, cached.cachedRetType_, cached.cachedState_, this,
                                            cached.cachedSignatureInfo_);
                        }
                        break;
                    }
                }
                // Switching to generic drops every cached entry and clears the cached bit, so the
                // fast path afterwards calls only doGeneric.
                build_cached_cache = null;
                state = (state & 0xfffffffb) /* remove-active build(PanamaSignatureBuilder, Node, PanamaType, ArgsState, NFIBackendSignatureBuilderLibrary, CachedSignatureInfo) */;
                state |= 0b1000 /* add-active build(PanamaSignatureBuilder, Node, NFIBackendSignatureBuilderLibrary) */;
                state_0_ = state;
                return PanamaSignature.PanamaSignatureBuilder.Build.doGeneric(builder, this, this);
            }

            @Override
            public void setReturnType(Object receiver, Object type) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert NFIBackendSignatureBuilderLibraryExports.assertAdopted(this);
                PanamaSignature.PanamaSignatureBuilder builder = (PanamaSignature.PanamaSignatureBuilder) receiver;
                // setReturnType and makeVarargs have no specializations; both cached and uncached
                // nodes forward them straight to the builder.
                builder.setReturnType(type);
            }

            @Override
            public void makeVarargs(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert NFIBackendSignatureBuilderLibraryExports.assertAdopted(this);
                PanamaSignature.PanamaSignatureBuilder builder = (PanamaSignature.PanamaSignatureBuilder) receiver;
                builder.makeVarargs();
            }

            @GeneratedBy(PanamaSignature.PanamaSignatureBuilder.class)
            @DenyReplace
            private static final class AddArgumentCachedData implements DSLSupport.SpecializationDataNode {

                /**
                 * The key of the single addArgument entry is the argument type together with
                 * oldState_; newState_ is the state that addArg derived from them.
                 */
                @CompilerDirectives.CompilationFinal PanamaType cachedType_;
                @CompilerDirectives.CompilationFinal PanamaSignature.ArgsState oldState_;
                @CompilerDirectives.CompilationFinal PanamaSignature.ArgsState newState_;
            }

            @GeneratedBy(PanamaSignature.PanamaSignatureBuilder.class)
            @DenyReplace
            private static final class BuildCachedData implements DSLSupport.SpecializationDataNode {

                /**
                 * Links are final, so a list node never changes its successor; only the head field
                 * is ever replaced.
                 */
                @CompilerDirectives.CompilationFinal final Cached.BuildCachedData next_;
                @CompilerDirectives.CompilationFinal PanamaType cachedRetType_;
                @CompilerDirectives.CompilationFinal PanamaSignature.ArgsState cachedState_;
                @CompilerDirectives.CompilationFinal PanamaSignature.CachedSignatureInfo cachedSignatureInfo_;

                BuildCachedData(Cached.BuildCachedData next_) {
                    this.next_ = next_;
                }
            }
        }

        @GeneratedBy(PanamaSignature.PanamaSignatureBuilder.class)
        @DenyReplace
        private static final class Uncached extends NFIBackendSignatureBuilderLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof PanamaSignature.PanamaSignatureBuilder) || PanamaSignatureBuilderGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null :
                                "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof PanamaSignature.PanamaSignatureBuilder;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void addArgument(Object receiver, Object type) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                PanamaSignature.PanamaSignatureBuilder builder = (PanamaSignature.PanamaSignatureBuilder) receiver;
                if (type instanceof PanamaType) {
                    PanamaType argType = (PanamaType) type;
                    // Uncached addArgument always calls doGeneric, however many distinct types it
                    // sees.
                    PanamaSignature.PanamaSignatureBuilder.AddArgument.doGeneric(builder, argType);
                    return;
                }
                throw newUnsupportedSpecializationException(this, builder, type);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object build(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                PanamaSignature.PanamaSignatureBuilder builder = (PanamaSignature.PanamaSignatureBuilder) receiver;
                // Uncached build always uses the generic path and prepares no cached signature
                // info.
                return PanamaSignature.PanamaSignatureBuilder.Build.doGeneric(builder, this, this);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void setReturnType(Object receiver, Object type) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                PanamaSignature.PanamaSignatureBuilder builder = (PanamaSignature.PanamaSignatureBuilder) receiver;
                builder.setReturnType(type);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void makeVarargs(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                PanamaSignature.PanamaSignatureBuilder builder = (PanamaSignature.PanamaSignatureBuilder) receiver;
                builder.makeVarargs();
            }

            @CompilerDirectives.TruffleBoundary
            private static UnsupportedSpecializationException newUnsupportedSpecializationException(Node node, Object receiver, Object type) {
                return new UnsupportedSpecializationException(node, null, receiver, type);
            }
        }
    }
}
