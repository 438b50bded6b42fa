/*
 * Statically evaluates a mod's class files against a narrow declarative subset of bytecode and
 * registry API calls, and turns them into a data-only ContentPlan of items, blocks and sounds,
 * refusing anything outside that subset. extract checks the mapping inputs and mod ID, then a
 * Session parses every class with ASM visitors that reject unsupported structure and record each
 * method's instructions as a straight-line list. The session interprets the @Mod class's static
 * initializer and constructor on a symbolic operand stack, recording registers, registrations and
 * bus attachments, and afterwards runs each registration's supplier lambda to obtain item, block
 * or sound values. Every check throws LegacyApiNames.Refusal through fail, which extract turns
 * into SubsetRejectionException, as it does for the runtime exceptions raised by malformed
 * bytecode.
 */
package dev.raltelor.converter.conversion.extract;

import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.operation.OperationControl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;

/**
 * Fails closed when a Forge mod leaves the reviewed declarative content-registry
 * subset. The bounded evaluator follows only capture-free static supplier lambdas
 * and static helpers; the result is a data-only content plan.
 */
public final class StaticContentExtractor {
    /**
     * Internal names of the recognised API types. Types taken from bytecode are normalised through
     * names.owner or names.member before they are compared against these, so the comparisons
     * always use these spellings.
     */
    private static final String ITEM = "net/minecraft/item/Item";
    private static final String IP = ITEM + "$Properties";
    private static final String BLOCK = "net/minecraft/block/Block";
    private static final String BP = "net/minecraft/block/AbstractBlock$Properties";
    private static final String BLOCK_ITEM = "net/minecraft/item/BlockItem";
    private static final String MATERIAL = "net/minecraft/block/material/Material";
    private static final String SOUND_TYPE = "net/minecraft/block/SoundType";
    private static final String TAB = "net/minecraft/item/ItemGroup";
    private static final String RARITY = "net/minecraft/item/Rarity";
    private static final String SOUND = "net/minecraft/util/SoundEvent";
    private static final String RL = "net/minecraft/util/ResourceLocation";
    private static final String DR = "net/minecraftforge/registries/DeferredRegister";
    private static final String RO = "net/minecraftforge/fml/RegistryObject";
    private static final String FR = "net/minecraftforge/registries/ForgeRegistries";
    private static final String REGISTRY = "net/minecraftforge/registries/IForgeRegistry";
    private static final String ENTRY = "net/minecraftforge/registries/IForgeRegistryEntry";
    private static final String CONTEXT = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
    private static final String BUS = "net/minecraftforge/eventbus/api/IEventBus";
    /**
     * Held as a full type descriptor, with the leading L and trailing semicolon, because ASM
     * reports class annotations by descriptor rather than by internal name.
     */
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";

    /**
     * readField turns only the constant names in these sets into Tokens; any other constant of the
     * same owner type is refused.
     */
    private static final Set<String> MATERIALS = Set.of("STONE", "WOOD", "METAL", "DIRT", "GLASS");
    private static final Set<String> SOUNDS = Set.of(
            "STONE", "WOOD", "METAL", "GLASS", "GRASS", "GRAVEL", "SAND", "SNOW", "WOOL");
    /**
     * Held without the "TAB_" prefix that the bytecode field carries; readField strips four
     * characters before the lookup, so field TAB_MISC becomes token MISC.
     */
    private static final Set<String> TABS = Set.of("BUILDING_BLOCKS", "DECORATIONS", "REDSTONE",
            "TRANSPORTATION", "MISC", "FOOD", "TOOLS", "COMBAT", "BREWING", "MATERIALS");
    /**
     * Allow-list used by checkType: every type named in a descriptor, signature or instruction
     * must be either a local class or, after names.owner, one of these entries.
     */
    private static final Set<String> TYPES = Set.of(ITEM, IP, BLOCK, BP, BLOCK_ITEM, MATERIAL, SOUND_TYPE,
            TAB, RARITY, SOUND, RL, DR, RO, FR, REGISTRY, ENTRY, CONTEXT, BUS,
            "java/lang/Object", "java/lang/String", "java/util/function/Supplier");
    /**
     * MAX_CLASSES is checked in the Session constructor, MAX_METHODS and MAX_INSTRUCTIONS are
     * counted across all classes of one session, and MAX_REGISTRATIONS across all registers.
     */
    private static final int MAX_CLASSES = 128;
    private static final int MAX_METHODS = 2_048;
    private static final int MAX_INSTRUCTIONS = 100_000;
    private static final int MAX_REGISTRATIONS = 4_096;

    /**
     * Inputs must either be complete or declare the simple-content scope. The mod ID must be a
     * lowercase letter followed by 1 to 63 lowercase letters, digits or underscores, so "a" is
     * refused and "ab" accepted. Refusals keep their message; IllegalArgumentException,
     * IndexOutOfBoundsException and NoSuchElementException from ASM or the interpreter become a
     * rejection naming only the exception class. Any other exception propagates unchanged.
     */
    public ContentPlan extract(Map<String, byte[]> classBytes, MappingInputs inputs, String modId,
                               String modVersion) throws SubsetRejectionException {
        try {
            if (!inputs.complete() && inputs.scope() != MappingInputs.Scope.SIMPLE_CONTENT_CONTRACT) {
                throw new LegacyApiNames.Refusal("Complete source mapping/API inputs or the reviewed finite simple-content contract are required.");
            }
            if (!modId.matches("[a-z][a-z0-9_]{1,63}")) throw new LegacyApiNames.Refusal("Invalid Forge mod ID.");
            return new Session(classBytes, inputs, modId, modVersion).extract();
        } catch (LegacyApiNames.Refusal refused) {
            throw new SubsetRejectionException(refused.getMessage());
        } catch (IllegalArgumentException | IndexOutOfBoundsException | NoSuchElementException malformed) {
            throw new SubsetRejectionException("Malformed or unsupported class structure: "
                    + malformed.getClass().getSimpleName());
        }
    }

    /**
     * Selects what a running method may do: PUTSTATIC, lambda creation and register creation need
     * INITIALIZER; bus attachment and the loading-context calls need CONSTRUCTOR; local helper
     * calls and property/constructor API calls need SUPPLIER; UTILITY is used only for the
     * leftover empty constructors.
     */
    private enum Phase { INITIALIZER, CONSTRUCTOR, SUPPLIER, UTILITY }
    /**
     * Singleton symbolic values: VoidValue marks a void result so it cannot be confused with a
     * real value, while BusValue and ContextValue are the only results accepted from the
     * loading-context and event-bus calls.
     */
    private enum VoidValue { VALUE }
    private enum BusValue { VALUE }
    private enum ContextValue { VALUE }
    /**
     * Receiver placed in local 0 for a constructor; initialized turns true when Object.<init> is
     * invoked on it, and RETURN refuses a constructor that never did so.
     */
    private static final class ThisValue { final String owner; boolean initialized; ThisValue(String owner) { this.owner = owner; } }
    /**
     * A recognised static API constant, stored as its owner plus its constant name (tab names
     * without their prefix); token() checks the owner before using the name.
     */
    private record Token(String owner, String name) {}
    /**
     * Created by the invokedynamic case; holds the static lambda body, which is not run until
     * resolve evaluates the registration.
     */
    private record SupplierValue(Method method) {}
    private record ResourceValue(String id) {}
    private record SoundValue(String id) {}
    /**
     * Result of RegistryObject.get on a block registration, holding "modId:name"; it is the only
     * value CHECKCAST accepts and the only block argument the BlockItem constructor accepts.
     */
    private record BlockReference(String id) {}
    private record ItemValue(String block, ContentPlan.ItemProperties properties) {}
    private record BlockValue(ContentPlan.BlockProperties properties) {}
    /**
     * One recorded instruction: value carries the int operand, local index or LDC constant; owner,
     * name and descriptor carry the type, field, method or lambda target.
     */
    private record Instruction(int opcode, String owner, String name, String descriptor, Object value) {}

    /**
     * Object pushed by NEW before its constructor has run. Because DUP pushes the same Cell
     * reference, setting value when <init> runs is visible through the copy left on the stack;
     * unwrap refuses a Cell whose value is still null.
     */
    private static final class Cell {
        final String type; Object value; Cell(String type) { this.type = type; }
    }

    /**
     * One register created in a class initializer; kind is ITEMS, BLOCKS or SOUND_EVENTS, and
     * attachments counts calls of register(bus), which must total exactly one per register.
     */
    private static final class Registrar {
        final String kind; int attachments; Registrar(String kind) { this.kind = kind; }
    }

    /**
     * One register(name, supplier) call; resolved caches the supplier result so each supplier runs
     * at most once, and resolving is set while it runs so a supplier that needs its own result is
     * refused.
     */
    private static final class Registration {
        final Registrar registrar; final String name; final Method supplier;
        boolean resolving; Object resolved;
        Registration(Registrar registrar, String name, Method supplier) {
            this.registrar = registrar; this.name = name; this.supplier = supplier;
        }
    }

    /**
     * Mutable state behind Item.Properties, defaulting to stack size 64, zero durability, COMMON
     * rarity and no tab; snapshot copies the current values when an item constructor runs.
     */
    private static final class ItemBuilder {
        int stackSize = 64; int durability; boolean fireResistant; String rarity = "COMMON"; String tab;
        ContentPlan.ItemProperties snapshot() {
            return new ContentPlan.ItemProperties(stackSize, durability, fireResistant, rarity, tab);
        }
    }

    /**
     * Mutable state behind block properties; material is fixed by the static of() factory, sound
     * defaults to STONE and hardness and resistance to zero.
     */
    private static final class BlockBuilder {
        final String material; float hardness; float resistance; String sound = "STONE";
        boolean requiresTool; boolean noOcclusion;
        BlockBuilder(String material) { this.material = material; }
        ContentPlan.BlockProperties snapshot() {
            return new ContentPlan.BlockProperties(material, hardness, resistance, sound, requiresTool, noOcclusion);
        }
    }

    private static final class Unit {
        final String name; final ClassReader reader; String modId;
        final Map<String, String> fields = new HashMap<>();
        final Map<String, Method> methods = new LinkedHashMap<>();
        Unit(String name, ClassReader reader) { this.name = name; this.reader = reader; }
    }

    /**
     * key() gives "owner.name" followed by the descriptor; it identifies a method in the visiting
     * and visited sets and prefixes failure messages, and currentOwner relies on its first dot.
     */
    private static final class Method {
        final String owner; final String name; final String descriptor; final int access;
        final List<Instruction> code = new ArrayList<>();
        Method(String owner, String name, String descriptor, int access) {
            this.owner = owner; this.name = name; this.descriptor = descriptor; this.access = access;
        }
        String key() { return owner + "." + name + descriptor; }
    }

    /**
     * Holds all state of one extraction. statics is keyed "owner.name"; initialized and
     * initializing order class initialisers; visiting holds the methods currently on the call
     * stack, while visited keeps every method that ever ran so unexecuted code can be found
     * afterwards. methods, instructions and steps are session-wide budgets, and location prefixes
     * every failure message.
     */
    private static final class Session {
        final LegacyApiNames names; final String modId; final String version;
        final Map<String, Unit> units = new TreeMap<>();
        final Map<String, Object> statics = new HashMap<>();
        final Set<String> initialized = new HashSet<>();
        final Set<String> initializing = new HashSet<>();
        final Set<String> visiting = new HashSet<>();
        final Set<String> visited = new HashSet<>();
        final List<Registrar> registrars = new ArrayList<>();
        final Map<String, Registration> registrations = new LinkedHashMap<>();
        int instructions; int methods; int steps; String location = "class inventory";

        /**
         * Every class is registered before any is parsed, so checkType can accept a reference to
         * any local class regardless of map order. An entry name must equal the internal class
         * name with or without ".class", so "a/b/Mod" and "a/b/Mod.class" both fit class a/b/Mod.
         * Classes over 4 MiB, reserved namespaces and repeated declarations are refused.
         */
        Session(Map<String, byte[]> bytes, MappingInputs inputs, String modId, String version) {
            this.names = new LegacyApiNames(inputs); this.modId = modId; this.version = version;
            if (bytes.isEmpty() || bytes.size() > MAX_CLASSES) fail("Class count must be 1..128");
            for (var entry : bytes.entrySet()) {
                OperationControl.checkpoint();
                if (entry.getValue().length > 4 * 1024 * 1024) fail("Class byte limit exceeded");
                ClassReader reader = new ClassReader(entry.getValue());
                String path = entry.getKey();
                if (!path.equals(reader.getClassName()) && !path.equals(reader.getClassName() + ".class")) {
                    fail("Class entry name differs from declaration: " + path);
                }
                if (reader.getClassName().startsWith("java/") || reader.getClassName().startsWith("net/minecraft")
                        || reader.getClassName().startsWith("dev/raltelor/runtime/")) {
                    fail("Reserved class namespace");
                }
                if (units.put(reader.getClassName(), new Unit(reader.getClassName(), reader)) != null) fail("Duplicate class");
            }
            // units is a TreeMap, so classes are parsed in name order and the first failure is
            // reproducible.
            for (Unit unit : units.values()) parse(unit);
        }

        /**
         * Runs the whole evaluation: entrypoint initializer, then constructor, then the attachment
         * check, then every supplier, then a sweep that refuses any method no step executed. The
         * plan lists are sorted by name so their order does not follow execution order.
         */
        ContentPlan extract() {
            // An @Mod without a value leaves modId as "", which still counts here as an entrypoint
            // and then fails the equality check against the requested mod ID.
            List<Unit> entrypoints = units.values().stream().filter(unit -> unit.modId != null).toList();
            if (entrypoints.size() != 1 || !modId.equals(entrypoints.get(0).modId)) {
                fail("Exactly one matching @Mod entrypoint is required");
            }
            Unit entrypoint = entrypoints.get(0);
            // The entrypoint's static initializer runs first, where registers and registrations
            // are created and stored in static fields, before the constructor attaches them.
            initialize(entrypoint.name);
            Method constructor = entrypoint.methods.get("<init>()V");
            if (constructor == null || (constructor.access & Opcodes.ACC_PUBLIC) == 0) {
                fail("A public zero-argument @Mod constructor is required");
            }
            run(constructor, Phase.CONSTRUCTOR, new ThisValue(entrypoint.name));
            // Runs after the constructor, so a register that is created but never attached, or
            // attached twice, is refused.
            for (Registrar registrar : registrars) {
                if (registrar.attachments != 1) fail("Every DeferredRegister must attach exactly once to the mod event bus");
            }

            List<ContentPlan.ItemDefinition> items = new ArrayList<>();
            List<ContentPlan.BlockDefinition> blocks = new ArrayList<>();
            List<ContentPlan.SoundDefinition> sounds = new ArrayList<>();
            // Supplier evaluation may call helpers or read fields of classes not yet initialised,
            // whose initializers could create further registers; comparing counts afterwards
            // refuses that case.
            int registrarCount = registrars.size(), registrationCount = registrations.size();
            // Iterates over a copy so that initializers triggered during resolution cannot modify
            // the map while it is being walked.
            for (Registration registration : List.copyOf(registrations.values())) resolve(registration);
            if (registrars.size() != registrarCount || registrations.size() != registrationCount) {
                fail("Registrations created during supplier evaluation are unsupported");
            }
            for (Registration registration : registrations.values()) {
                // Suppliers usually return a Cell filled by a constructor, so the payload is
                // unwrapped before its kind is checked.
                Object value = unwrap(registration.resolved);
                switch (registration.registrar.kind) {
                    case "ITEMS" -> {
                        if (!(value instanceof ItemValue)) fail("Item supplier returned a non-item");
                        ItemValue item = (ItemValue) value;
                        // item.block is null for a plain Item and "modId:name" for a BlockItem,
                        // letting the plan tell the two apart.
                        items.add(new ContentPlan.ItemDefinition(registration.name, item.block, item.properties));
                    }
                    case "BLOCKS" -> {
                        if (!(value instanceof BlockValue)) fail("Block supplier returned a non-block");
                        BlockValue block = (BlockValue) value;
                        blocks.add(new ContentPlan.BlockDefinition(registration.name, block.properties));
                    }
                    case "SOUND_EVENTS" -> {
                        if (!(value instanceof SoundValue)) fail("Sound supplier returned a non-sound");
                        SoundValue sound = (SoundValue) value;
                        sounds.add(new ContentPlan.SoundDefinition(registration.name, sound.id));
                    }
                    default -> fail("Unsupported registry");
                }
            }
            // Coverage sweep: every method that never ran as initializer, constructor, supplier or
            // helper must be the trivial three-instruction empty constructor, which is then run
            // once in UTILITY phase; any other unexecuted method, such as an unused lambda body,
            // is refused.
            for (Unit unit : units.values()) {
                for (Method method : unit.methods.values()) {
                    if (visited.contains(method.key())) continue;
                    if (isEmptyConstructor(method)) run(method, Phase.UTILITY, new ThisValue(unit.name));
                    else fail("Unaccounted executable method outside registration graph: " + method.key());
                }
            }
            // Checked after all other checks, so an empty mod still has every class and method
            // validated first.
            if (registrations.isEmpty()) fail("No supported content registrations found");
            items.sort(Comparator.comparing(ContentPlan.ItemDefinition::name));
            blocks.sort(Comparator.comparing(ContentPlan.BlockDefinition::name));
            sounds.sort(Comparator.comparing(ContentPlan.SoundDefinition::name));
            return new ContentPlan(modId, version, items, blocks, sounds);
        }

        /**
         * Visits one class with ASM, refusing each unsupported feature as it is reported.
         * SKIP_DEBUG drops line numbers and local variable names, and SKIP_FRAMES drops stack map
         * frames, so neither reaches the visitors.
         */
        void parse(Unit unit) {
            OperationControl.checkpoint();
            location = unit.name;
            unit.reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override public void visit(int version, int access, String name, String signature,
                                            String superclass, String[] interfaces) {
                    // Accepts class file versions from Java 8 through Java 17 only, and refuses
                    // interfaces, annotation types, enums and records.
                    if (version < Opcodes.V1_8 || version > Opcodes.V17
                            || (access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION
                            | Opcodes.ACC_ENUM | Opcodes.ACC_RECORD)) != 0) {
                        fail("Only ordinary Java 8..17 registration holder classes are supported");
                    }
                    // Every class must extend Object directly and implement nothing, which is why
                    // the interpreter only ever handles Object.<init> as a superclass call.
                    if (!"java/lang/Object".equals(superclass) || interfaces.length != 0) {
                        fail("Custom subclasses and interfaces are outside the simple-content subset");
                    }
                    checkSignature(signature);
                }
                // Only one visible @Mod annotation is allowed per class. modId is set to "" first
                // to mark the annotation as seen; visit then accepts a single "value" string, and
                // the isEmpty check refuses a second value.
                @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!MOD.equals(descriptor) || !visible || unit.modId != null) {
                        fail("Unsupported class annotation: " + descriptor);
                    }
                    unit.modId = "";
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override public void visit(String name, Object value) {
                            if (!name.equals("value") || !(value instanceof String) || !unit.modId.isEmpty()) {
                                fail("Malformed @Mod annotation");
                            }
                            unit.modId = (String) value;
                        }
                        @Override public AnnotationVisitor visitAnnotation(String name, String descriptor) {
                            fail("Nested @Mod annotation"); return null;
                        }
                        @Override public AnnotationVisitor visitArray(String name) {
                            fail("Array @Mod annotation"); return null;
                        }
                        @Override public void visitEnum(String name, String descriptor, String value) {
                            fail("Enum @Mod annotation");
                        }
                    };
                }
                @Override public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath path,
                                                                       String descriptor, boolean visible) {
                    fail("Class type annotations are unsupported"); return null;
                }
                // Fields must be static and final but not volatile, and after normalisation may
                // only hold a String, an int, a RegistryObject or a DeferredRegister.
                @Override public FieldVisitor visitField(int access, String name, String descriptor,
                                                         String signature, Object value) {
                    if ((access & (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)) != (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)
                            || (access & Opcodes.ACC_VOLATILE) != 0) {
                        fail("Only static final registration/constant fields are supported: " + name);
                    }
                    checkDescriptor(descriptor); checkSignature(signature);
                    String normalized = names.descriptor(descriptor);
                    if (!Set.of("Ljava/lang/String;", "I", "Lnet/minecraftforge/fml/RegistryObject;",
                            "Lnet/minecraftforge/registries/DeferredRegister;").contains(normalized)) {
                        fail("Unsupported stored field type: " + descriptor);
                    }
                    // A ConstantValue attribute is stored into statics here, so readField finds it
                    // without running the initializer, and a PUTSTATIC to the same field later
                    // fails the putIfAbsent check.
                    if (value != null && !(value instanceof String) && !(value instanceof Integer)) {
                        fail("Unsupported field constant");
                    }
                    if (unit.fields.put(name, normalized) != null) fail("Duplicate field name");
                    if (value != null) statics.put(unit.name + "." + name, value);
                    return new FieldVisitor(Opcodes.ASM9) {
                        @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            fail("Field annotations are unsupported"); return null;
                        }
                        @Override public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath path,
                                                                               String descriptor, boolean visible) {
                            fail("Field type annotations are unsupported"); return null;
                        }
                    };
                }
                // Every method takes no arguments; only <init> may be an instance method and it
                // must be ()V, while <clinit> must be static ()V. The method budget counts methods
                // across all classes.
                @Override public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                           String signature, String[] exceptions) {
                    if (++methods > MAX_METHODS) fail("Method budget exceeded");
                    if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNCHRONIZED)) != 0) {
                        fail("Native/abstract/synchronized behavior is unsupported");
                    }
                    if (exceptions != null && exceptions.length != 0) fail("Declared exception behavior is unsupported");
                    checkDescriptor(descriptor); checkSignature(signature);
                    if (Type.getArgumentTypes(descriptor).length != 0) {
                        fail("Only zero-argument constructors, initializers and supplier helpers are supported");
                    }
                    if (!name.equals("<init>") && !name.equals("<clinit>") && (access & Opcodes.ACC_STATIC) == 0) {
                        fail("Instance behavior is unsupported: " + name);
                    }
                    if ((name.equals("<init>") || name.equals("<clinit>")) && !descriptor.equals("()V")) {
                        fail("Invalid initializer descriptor");
                    }
                    if ((name.equals("<init>") && (access & Opcodes.ACC_STATIC) != 0)
                            || (name.equals("<clinit>") && (access & Opcodes.ACC_STATIC) == 0)) {
                        fail("Invalid initializer staticness");
                    }
                    Method method = new Method(unit.name, name, descriptor, access);
                    // Keyed by name plus descriptor, matching the lookups "<init>()V",
                    // "<clinit>()V" and the helper and lambda lookups in run and invoke.
                    if (unit.methods.put(name + descriptor, method) != null) fail("Duplicate method signature");
                    return visitor(method);
                }
                @Override public void visitOuterClass(String owner, String name, String descriptor) {
                    fail("Local/anonymous classes are unsupported");
                }
                @Override public void visitPermittedSubclass(String permittedSubclass) { fail("Sealed types are unsupported"); }
                @Override public ModuleVisitor visitModule(String name, int access, String version) {
                    fail("Modules are unsupported"); return null;
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }

        /**
         * Records a method's instructions in order. Jumps, switches, increments and handlers are
         * refused here, so every recorded body is straight-line code with no branch targets, and
         * labels are ignored.
         */
        MethodVisitor visitor(Method method) {
            return new MethodVisitor(Opcodes.ASM9) {
                // The instruction budget is shared by all methods of the session, not reset per
                // method.
                void add(Instruction instruction) {
                    OperationControl.checkpoint();
                    if (++instructions > MAX_INSTRUCTIONS) fail("Instruction budget exceeded");
                    method.code.add(instruction);
                }
                @Override public void visitInsn(int opcode) { add(new Instruction(opcode, null, null, null, null)); }
                @Override public void visitIntInsn(int opcode, int operand) { add(new Instruction(opcode, null, null, null, operand)); }
                @Override public void visitVarInsn(int opcode, int variable) { add(new Instruction(opcode, null, null, null, variable)); }
                // Type instructions store the normalised owner so NEW and CHECKCAST can compare it
                // directly with the constants; field and method instructions keep the raw owner,
                // which is later matched against local classes or mapped through names.member.
                @Override public void visitTypeInsn(int opcode, String type) {
                    checkType(type); add(new Instruction(opcode, names.owner(type), null, null, null));
                }
                @Override public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                    checkType(owner); checkDescriptor(descriptor); add(new Instruction(opcode, owner, name, descriptor, null));
                }
                @Override public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean itf) {
                    checkType(owner); checkDescriptor(descriptor);
                    // The interface flag must agree with the opcode: true only for
                    // INVOKEINTERFACE.
                    if (itf != (opcode == Opcodes.INVOKEINTERFACE)) fail("Unexpected interface invocation encoding");
                    add(new Instruction(opcode, owner, name, descriptor, null));
                }
                // Long, double, class, method-type, handle and dynamic constants are refused;
                // string constants are limited to 4096 characters.
                @Override public void visitLdcInsn(Object value) {
                    if (!(value instanceof String) && !(value instanceof Integer) && !(value instanceof Float)) {
                        fail("Only string/int/float bytecode constants are supported");
                    }
                    if (value instanceof String string && string.length() > 4096) fail("String constant limit exceeded");
                    add(new Instruction(Opcodes.LDC, null, null, null, value));
                }
                // Accepts only the exact LambdaMetafactory.metafactory call site that produces
                // Supplier.get with no captured values, erased type ()Object, and a static
                // non-interface implementation in a local class that takes no arguments and whose
                // instantiated type equals its own. It is recorded under the implementation's
                // owner, name and descriptor so run can find the body.
                @Override public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrap,
                                                             Object... arguments) {
                    if (!name.equals("get") || !descriptor.equals("()Ljava/util/function/Supplier;")
                            || bootstrap.getTag() != Opcodes.H_INVOKESTATIC || bootstrap.isInterface()
                            || !bootstrap.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                            || !bootstrap.getName().equals("metafactory")
                            || !bootstrap.getDesc().equals("(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;"
                                    + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;"
                                    + "Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;")
                            || arguments.length != 3
                            || !Type.getMethodType("()Ljava/lang/Object;").equals(arguments[0])
                            || !(arguments[1] instanceof Handle handle)
                            || handle.getTag() != Opcodes.H_INVOKESTATIC || handle.isInterface()
                            || !units.containsKey(handle.getOwner())
                            || Type.getArgumentTypes(handle.getDesc()).length != 0
                            || !(arguments[2] instanceof Type instantiated)
                            || !instantiated.equals(Type.getMethodType(handle.getDesc()))) {
                        fail("Only capture-free local static Supplier lambdas are supported");
                    }
                    Handle target = (Handle) arguments[1];
                    checkDescriptor(target.getDesc());
                    add(new Instruction(Opcodes.INVOKEDYNAMIC, target.getOwner(), target.getName(), target.getDesc(), null));
                }
                @Override public void visitJumpInsn(int opcode, Label label) {
                    fail("Branches and loops are outside the declarative subset: " + method.key());
                }
                @Override public void visitIincInsn(int variable, int increment) { fail("Arithmetic/local mutation is unsupported"); }
                @Override public void visitTableSwitchInsn(int min, int max, Label defaultLabel, Label... labels) {
                    fail("Switch behavior is unsupported");
                }
                @Override public void visitLookupSwitchInsn(Label defaultLabel, int[] keys, Label[] labels) {
                    fail("Switch behavior is unsupported");
                }
                @Override public void visitMultiANewArrayInsn(String descriptor, int dimensions) {
                    fail("Arrays are unsupported");
                }
                @Override public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                    fail("Exception handlers are unsupported");
                }
                @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    fail("Method annotations are unsupported"); return null;
                }
                @Override public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath path,
                                                                       String descriptor, boolean visible) {
                    fail("Method type annotations are unsupported"); return null;
                }
                @Override public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath path,
                                                                       String descriptor, boolean visible) {
                    fail("Instruction annotations are unsupported"); return null;
                }
                @Override public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor,
                                                                            boolean visible) {
                    fail("Parameter annotations are unsupported"); return null;
                }
                @Override public AnnotationVisitor visitAnnotationDefault() {
                    fail("Annotation defaults are unsupported"); return null;
                }
            };
        }

        /**
         * Generic signatures are limited to 4096 characters and 32 type-argument openings, and
         * every class type they mention must pass checkType; for example RegistryObject<Item>
         * passes because both types are on the allow-list.
         */
        void checkSignature(String signature) {
            if (signature == null) return;
            if (signature.length() > 4_096 || signature.chars().filter(character -> character == '<').count() > 32) {
                fail("Generic signature budget exceeded");
            }
            SignatureVisitor visitor = new SignatureVisitor(Opcodes.ASM9) {
                @Override public void visitClassType(String name) { checkType(name); }
            };
            new SignatureReader(signature).accept(visitor);
        }

        /**
         * Method descriptors are checked recursively through each argument and the return type.
         * Object types go through checkType, arrays are refused, and of the primitives only void,
         * boolean, int and float are allowed, so long, double, byte, char and short fail.
         */
        void checkDescriptor(String descriptor) {
            if (descriptor.length() > 4_096) fail("Descriptor length budget exceeded");
            Type type = Type.getType(descriptor);
            if (type.getSort() == Type.METHOD) {
                for (Type argument : type.getArgumentTypes()) checkDescriptor(argument.getDescriptor());
                checkDescriptor(type.getReturnType().getDescriptor());
            } else if (type.getSort() == Type.OBJECT) {
                checkType(type.getInternalName());
            } else if (type.getSort() == Type.ARRAY) {
                fail("Array descriptors are outside the declarative subset");
            } else if (!Set.of(Type.VOID, Type.BOOLEAN, Type.INT, Type.FLOAT).contains(type.getSort())) {
                fail("Unsupported primitive descriptor");
            }
        }

        /**
         * A type passes if it is a local class or if its normalised name is on the TYPES
         * allow-list.
         */
        void checkType(String type) {
            if (type.length() > 4_096) fail("Type name length budget exceeded");
            if (!units.containsKey(type) && !TYPES.contains(names.owner(type))) fail("Unsupported API/type: " + type);
        }

        /**
         * Runs a class initializer at most once. initializing detects cycles: if A's initializer
         * reads a field of B and B's initializer reads a field of A, the second entry into A
         * fails. A class without <clinit> is simply marked initialised.
         */
        void initialize(String owner) {
            if (initialized.contains(owner)) return;
            if (!initializing.add(owner)) fail("Cyclic static initialization is unsupported: " + owner);
            Unit unit = units.get(owner);
            if (unit == null) fail("Missing local class: " + owner);
            Method initializer = unit.methods.get("<clinit>()V");
            if (initializer != null) run(initializer, Phase.INITIALIZER, null);
            initialized.add(owner);
            initializing.remove(owner);
        }

        /**
         * Symbolic interpreter for one straight-line method, using abstract values for the operand
         * stack and locals, with self in local 0. Nesting is limited to 64 active methods and a
         * method may not re-enter itself. The step budget is session-wide, and since there are no
         * branches, any instruction after a return is refused.
         */
        Object run(Method method, Phase phase, Object self) {
            String previous = location;
            location = method.key();
            if (visiting.size() >= 64 || !visiting.add(method.key())) {
                fail("Recursive supplier/helper invocation is unsupported");
            }
            visited.add(method.key());
            Deque<Object> stack = new ArrayDeque<>();
            Map<Integer, Object> locals = new HashMap<>();
            if (self != null) locals.put(0, self);
            boolean returned = false;
            Object result = VoidValue.VALUE;
            for (Instruction instruction : method.code) {
                OperationControl.checkpoint();
                if (++steps > 400_000) fail("Evaluation budget exceeded");
                if (returned) fail("Instructions after method return are unsupported");
                int opcode = instruction.opcode;
                switch (opcode) {
                    case Opcodes.NOP -> { }
                    // The ICONST opcodes are consecutive, starting with ICONST_M1 one below
                    // ICONST_0, so subtracting ICONST_0 gives the pushed value: ICONST_M1 gives -1
                    // and ICONST_3 gives 3.
                    case Opcodes.ICONST_M1, Opcodes.ICONST_0, Opcodes.ICONST_1, Opcodes.ICONST_2,
                            Opcodes.ICONST_3, Opcodes.ICONST_4, Opcodes.ICONST_5 -> stack.push(opcode - Opcodes.ICONST_0);
                    // Likewise FCONST_0 to FCONST_2 push 0.0, 1.0 and 2.0 as Float.
                    case Opcodes.FCONST_0, Opcodes.FCONST_1, Opcodes.FCONST_2 ->
                            stack.push((float) (opcode - Opcodes.FCONST_0));
                    // BIPUSH and SIPUSH carry their operand as an Integer, and LDC carries a
                    // String, Integer or Float checked at parse time.
                    case Opcodes.BIPUSH, Opcodes.SIPUSH, Opcodes.LDC -> stack.push(instruction.value);
                    case Opcodes.ILOAD, Opcodes.FLOAD, Opcodes.ALOAD -> {
                        // Locals are keyed by the boxed index recorded by visitVarInsn; a slot
                        // that was never stored fails instead of yielding null.
                        Object local = locals.get(instruction.value);
                        if (local == null) fail("Read of uninitialized local");
                        checkLocalType(opcode, local); stack.push(local);
                    }
                    case Opcodes.ISTORE, Opcodes.FSTORE, Opcodes.ASTORE -> {
                        // Indices above 255 are refused before the value is popped.
                        if ((Integer) instruction.value > 255) fail("Local variable budget exceeded");
                        Object local = stack.pop();
                        checkLocalType(opcode, local);
                        locals.put((Integer) instruction.value, local);
                    }
                    // Only a builder result may be discarded, as after a separate stacksTo(16)
                    // call whose result is the same mutated builder. Discarding anything else,
                    // such as an unstored RegistryObject from register, fails.
                    case Opcodes.POP -> {
                        Object dropped = stack.pop();
                        if (!(unwrap(dropped) instanceof ItemBuilder) && !(unwrap(dropped) instanceof BlockBuilder)) {
                            fail("Discarded behavior/result is unsupported");
                        }
                    }
                    // Used after NEW: the Cell reference is duplicated, one copy is consumed by
                    // <init>, and the other stays on the stack already filled.
                    case Opcodes.DUP -> stack.push(stack.element());
                    // A reference return must leave the stack otherwise empty, and the value must
                    // fit the normalised declared return type according to checkReturn.
                    case Opcodes.ARETURN -> {
                        result = stack.pop();
                        if (Type.getReturnType(method.descriptor).getSort() != Type.OBJECT || !stack.isEmpty()) {
                            fail("Invalid reference return");
                        }
                        checkReturn(result, names.owner(Type.getReturnType(method.descriptor).getInternalName()));
                        returned = true;
                    }
                    // Only ()V methods may use RETURN, with an empty stack; a constructor must
                    // have called Object.<init> on its receiver by then.
                    case Opcodes.RETURN -> {
                        if (!method.descriptor.equals("()V") || !stack.isEmpty()) fail("Invalid void return stack");
                        if (self instanceof ThisValue object && !object.initialized) {
                            fail("Constructor did not initialize Object superclass");
                        }
                        returned = true;
                    }
                    case Opcodes.GETSTATIC -> stack.push(readField(instruction));
                    // Static fields may be written only by their own class initializer, with the
                    // declared descriptor and a matching value kind, and only once per field,
                    // including fields already given a ConstantValue.
                    case Opcodes.PUTSTATIC -> {
                        if (phase != Phase.INITIALIZER || !instruction.owner.equals(method.owner)) {
                            fail("Static writes outside own class initializer are unsupported");
                        }
                        String descriptor = units.get(method.owner).fields.get(instruction.name);
                        if (descriptor == null || !descriptor.equals(names.descriptor(instruction.descriptor))) {
                            fail("Undeclared static field write");
                        }
                        Object value = stack.pop();
                        boolean valid = descriptor.equals("Lnet/minecraftforge/registries/DeferredRegister;")
                                && value instanceof Registrar
                                || descriptor.equals("Lnet/minecraftforge/fml/RegistryObject;")
                                && value instanceof Registration
                                || descriptor.equals("Ljava/lang/String;") && value instanceof String
                                || descriptor.equals("I") && value instanceof Integer;
                        if (!valid || statics.putIfAbsent(instruction.owner + "." + instruction.name, value) != null) {
                            fail("Incompatible or duplicate static assignment");
                        }
                    }
                    case Opcodes.INVOKEVIRTUAL, Opcodes.INVOKESTATIC, Opcodes.INVOKESPECIAL,
                            Opcodes.INVOKEINTERFACE -> invoke(instruction, stack, phase);
                    // The lambda body is looked up in its owner and wrapped, not run; resolve runs
                    // it later in SUPPLIER phase.
                    case Opcodes.INVOKEDYNAMIC -> {
                        if (phase != Phase.INITIALIZER) fail("Supplier creation is only supported in class initializers");
                        Method supplier = units.get(instruction.owner).methods.get(
                                instruction.name + instruction.descriptor);
                        if (supplier == null || (supplier.access & Opcodes.ACC_STATIC) == 0) {
                            fail("Missing static supplier implementation");
                        }
                        stack.push(new SupplierValue(supplier));
                    }
                    // Only item, item properties, block, block item, sound event and resource
                    // location objects may be constructed; the Cell stays empty until the matching
                    // <init> is evaluated in api.
                    case Opcodes.NEW -> {
                        if (!Set.of(ITEM, IP, BLOCK, BLOCK_ITEM, SOUND, RL).contains(instruction.owner)) {
                            fail("Unsupported object construction: " + instruction.owner);
                        }
                        stack.push(new Cell(instruction.owner));
                    }
                    // Like the bytecode instruction, the cast leaves the value on the stack; only
                    // a Block cast of a BlockReference is accepted.
                    case Opcodes.CHECKCAST -> {
                        Object value = stack.element();
                        if (!instruction.owner.equals(BLOCK) || !(unwrap(value) instanceof BlockReference)) {
                            fail("Only the checked RegistryObject<Block>.get cast is supported");
                        }
                    }
                    default -> fail("Opcode " + opcode + " is outside the declarative subset");
                }
                // Checked after every instruction, limiting the operand stack to 256 entries.
                if (stack.size() > 256) fail("Operand stack budget exceeded");
            }
            if (!returned) fail("Method has no supported return");
            // Popping the method off visiting and restoring location lets the caller's later
            // failures report the caller's own method.
            visiting.remove(method.key());
            location = previous;
            return result;
        }

        /**
         * Reading a local static initialises its class first, except while that class's own
         * initializer is running, so an initializer can read fields it has already assigned.
         * Reading an assigned field before its assignment fails. Other owners go through
         * names.member, and only the recognised API constants become Tokens.
         */
        Object readField(Instruction instruction) {
            if (units.containsKey(instruction.owner)) {
                if (!instruction.owner.equals(currentOwner()) || !initializing.contains(instruction.owner)) {
                    initialize(instruction.owner);
                }
                if (!names.descriptor(instruction.descriptor).equals(
                        units.get(instruction.owner).fields.get(instruction.name))) fail("Unknown local static field");
                Object value = statics.get(instruction.owner + "." + instruction.name);
                if (value == null) fail("Static field read before initialization");
                return value;
            }
            LegacyApiNames.Member member = names.member(instruction.owner, instruction.name, instruction.descriptor, true, true);
            String token = member.name();
            // Only the ITEMS, BLOCKS and SOUND_EVENTS registries, typed as the registry interface,
            // become tokens usable by DeferredRegister.create.
            if (member.owner().equals(FR) && member.descriptor().equals("L" + REGISTRY + ";")
                    && Set.of("ITEMS", "BLOCKS", "SOUND_EVENTS").contains(token)) {
                return new Token(FR, token);
            }
            if (member.owner().equals(MATERIAL) && MATERIALS.contains(token)) return new Token(MATERIAL, token);
            if (member.owner().equals(SOUND_TYPE) && SOUNDS.contains(token)) return new Token(SOUND_TYPE, token);
            if (member.owner().equals(RARITY) && Set.of("COMMON", "UNCOMMON", "RARE", "EPIC").contains(token)) {
                return new Token(RARITY, token);
            }
            // The prefix is stripped before the lookup, so TAB_MISC gives Token(TAB, "MISC"),
            // while a constant whose remainder is not in TABS is refused.
            if (member.owner().equals(TAB) && token.startsWith("TAB_")
                    && TABS.contains(token.substring(4))) return new Token(TAB, token.substring(4));
            fail("Static API field is unsupported: " + member);
            return null;
        }

        /**
         * While a method runs, location holds its key, e.g. "a/b/Mod.<clinit>()V"; internal names
         * use slashes, so the text before the first dot, "a/b/Mod", is the running class.
         */
        String currentOwner() { return location.substring(0, location.indexOf('.')); }

        /**
         * Arguments are popped in reverse because the last argument is on top, then the receiver
         * for non-static calls. A call is either Object.<init> on a ThisValue, a static helper in
         * a local class, or a mapped API member passed to api. A non-void call must yield a real
         * value, which is pushed; a void call must yield VoidValue.
         */
        void invoke(Instruction instruction, Deque<Object> stack, Phase phase) {
            Type[] argumentTypes = Type.getArgumentTypes(instruction.descriptor);
            Object[] args = new Object[argumentTypes.length];
            for (int i = args.length - 1; i >= 0; i--) args[i] = stack.pop();
            boolean isStatic = instruction.opcode == Opcodes.INVOKESTATIC;
            Object receiver = isStatic ? null : stack.pop();
            Object result;
            // Matches the aload_0 then invokespecial Object.<init> sequence at the start of the
            // entrypoint constructor or of a leftover empty constructor.
            if (instruction.owner.equals("java/lang/Object") && instruction.name.equals("<init>")
                    && instruction.descriptor.equals("()V") && instruction.opcode == Opcodes.INVOKESPECIAL
                    && receiver instanceof ThisValue object
                    && (phase == Phase.CONSTRUCTOR || phase == Phase.UTILITY)) {
                if (object.initialized) fail("Object superclass initialized twice");
                object.initialized = true;
                result = VoidValue.VALUE;
            } else if (units.containsKey(instruction.owner)) {
                // Local methods may be called only from suppliers, so initializers and
                // constructors cannot move behaviour into helpers; the helper's class is
                // initialised before its body runs.
                if (!isStatic || phase != Phase.SUPPLIER) fail("Only static supplier helper calls are supported");
                initialize(instruction.owner);
                Method helper = units.get(instruction.owner).methods.get(instruction.name + instruction.descriptor);
                if (helper == null || (helper.access & Opcodes.ACC_STATIC) == 0) fail("Missing static helper");
                result = run(helper, phase, null);
            } else {
                LegacyApiNames.Member member = names.member(instruction.owner, instruction.name, instruction.descriptor,
                        false, isStatic);
                // Constructors must be called by INVOKESPECIAL, and INVOKESPECIAL may call nothing
                // but constructors.
                if (member.name().equals("<init>") && instruction.opcode != Opcodes.INVOKESPECIAL) {
                    fail("Invalid constructor invocation");
                }
                if (!member.name().equals("<init>") && instruction.opcode == Opcodes.INVOKESPECIAL) {
                    fail("Special non-constructor invocation is unsupported");
                }
                result = api(member, receiver, args, phase);
            }
            if (Type.getReturnType(instruction.descriptor).getSort() != Type.VOID) {
                if (result == VoidValue.VALUE) fail("Missing invocation result");
                stack.push(result);
            } else if (result != VoidValue.VALUE) fail("Unexpected invocation result");
        }

        /**
         * Interprets the mapped API calls. create and register(name, supplier) work only in
         * INITIALIZER, the loading-context calls and register(bus) only in CONSTRUCTOR, and every
         * remaining call, including RegistryObject.get, constructors and property setters, only in
         * SUPPLIER. Any member matching no case fails.
         */
        Object api(LegacyApiNames.Member member, Object receiver, Object[] args, Phase phase) {
            String owner = member.owner(); String name = member.name(); String descriptor = member.descriptor();
            if (owner.equals(DR) && name.equals("create")
                    && descriptor.equals("(L" + REGISTRY + ";Ljava/lang/String;)L" + DR + ";")
                    && phase == Phase.INITIALIZER) {
                // The first argument must be a registry Token such as ITEMS, which becomes the
                // registrar kind; the namespace string must equal the mod ID.
                String kind = token(args[0], FR);
                if (!modId.equals(string(args[1]))) fail("DeferredRegister namespace differs from modId");
                Registrar registrar = new Registrar(kind); registrars.add(registrar); return registrar;
            }
            if (owner.equals(DR) && name.equals("register") && receiver instanceof Registrar registrar) {
                if (descriptor.equals("(Ljava/lang/String;Ljava/util/function/Supplier;)L" + RO + ";")
                        && phase == Phase.INITIALIZER) {
                    // Registrations are keyed by kind and path, so the same name may appear once
                    // per registry, e.g. "ITEMS:ruby" and "BLOCKS:ruby", but twice in one registry
                    // fails.
                    String path = path(string(args[0]));
                    if (!(args[1] instanceof SupplierValue)) fail("Registry supplier must be a proven lambda");
                    Registration registration = new Registration(registrar, path, ((SupplierValue) args[1]).method);
                    if (registrations.size() >= MAX_REGISTRATIONS
                            || registrations.putIfAbsent(registrar.kind + ":" + path, registration) != null) {
                        fail("Duplicate registry name or registration budget exceeded");
                    }
                    return registration;
                }
                // Attachment counts only when the argument is the BusValue obtained from
                // getModEventBus on the loading context in the constructor.
                if (descriptor.equals("(L" + BUS + ";)V") && phase == Phase.CONSTRUCTOR && args[0] == BusValue.VALUE) {
                    registrar.attachments++; return VoidValue.VALUE;
                }
            }
            if (owner.equals(CONTEXT) && phase == Phase.CONSTRUCTOR) {
                if (name.equals("get") && descriptor.equals("()L" + CONTEXT + ";")) return ContextValue.VALUE;
                if (name.equals("getModEventBus") && descriptor.equals("()L" + BUS + ";")
                        && receiver == ContextValue.VALUE) return BusValue.VALUE;
            }
            if (phase != Phase.SUPPLIER) fail("API call outside allowed registration lifecycle: " + member);
            // Both the erased and the bridged get descriptors are accepted. Getting a block
            // registration resolves it first, running its supplier if needed, to prove it yields a
            // block, then returns a reference instead of the block value.
            if (owner.equals(RO) && name.equals("get") && (descriptor.equals("()L" + ENTRY + ";")
                    || descriptor.equals("()Ljava/lang/Object;"))
                    && receiver instanceof Registration registration && registration.registrar.kind.equals("BLOCKS")) {
                if (!(unwrap(resolve(registration)) instanceof BlockValue)) fail("Block RegistryObject resolved incorrectly");
                return new BlockReference(modId + ":" + registration.name);
            }
            // The receiver must be a fresh Cell of exactly the constructed type. The two-argument
            // ResourceLocation joins namespace and path, so ("mymod", "ding") gives "mymod:ding",
            // and resource() then requires the mod's namespace; SoundEvent takes that resource's
            // ID.
            if (name.equals("<init>")) {
                if (!(receiver instanceof Cell candidate) || !candidate.type.equals(owner) || candidate.value != null) {
                    fail("Invalid new-object initialization");
                }
                Cell cell = (Cell) receiver;
                if (owner.equals(IP) && descriptor.equals("()V")) cell.value = new ItemBuilder();
                else if (owner.equals(ITEM) && descriptor.equals("(L" + IP + ";)V"))
                    cell.value = new ItemValue(null, itemBuilder(args[0]).snapshot());
                else if (owner.equals(BLOCK) && descriptor.equals("(L" + BP + ";)V"))
                    cell.value = new BlockValue(blockBuilder(args[0]).snapshot());
                else if (owner.equals(BLOCK_ITEM) && descriptor.equals("(L" + BLOCK + ";L" + IP + ";)V")
                        && unwrap(args[0]) instanceof BlockReference block) {
                    cell.value = new ItemValue(block.id, itemBuilder(args[1]).snapshot());
                } else if (owner.equals(RL) && descriptor.equals("(Ljava/lang/String;Ljava/lang/String;)V")) {
                    cell.value = new ResourceValue(resource(string(args[0]) + ":" + string(args[1])));
                } else if (owner.equals(RL) && descriptor.equals("(Ljava/lang/String;)V")) {
                    cell.value = new ResourceValue(resource(string(args[0])));
                } else if (owner.equals(SOUND) && descriptor.equals("(L" + RL + ";)V")
                        && unwrap(args[0]) instanceof ResourceValue resource) {
                    cell.value = new SoundValue(resource.id);
                } else fail("Unsupported constructor: " + member);
                return VoidValue.VALUE;
            }
            // Each setter mutates the builder and returns the same receiver, so chained calls and
            // discarded results both act on one builder.
            if (owner.equals(IP)) {
                ItemBuilder builder = itemBuilder(receiver);
                if (name.equals("stacksTo") && descriptor.equals("(I)L" + IP + ";")) {
                    // stacksTo is limited to 1..64 and refused once a durability has been set.
                    if (builder.durability > 0) fail("Legacy stacksTo after durability would throw");
                    builder.stackSize = boundedInt(args[0], 1, 64);
                }
                else if ((name.equals("durability") || name.equals("defaultDurability"))
                        && descriptor.equals("(I)L" + IP + ";")) {
                    int durability = boundedInt(args[0], 1, 1_000_000);
                    if (name.equals("durability") || builder.durability == 0) {
                        builder.durability = durability;
                        builder.stackSize = 1;
                    }
                }
                else if (name.equals("fireResistant") && descriptor.equals("()L" + IP + ";"))
                    builder.fireResistant = true;
                else if (name.equals("rarity") && descriptor.equals("(L" + RARITY + ";)L" + IP + ";"))
                    builder.rarity = token(args[0], RARITY);
                else if (name.equals("tab") && descriptor.equals("(L" + TAB + ";)L" + IP + ";"))
                    builder.tab = token(args[0], TAB);
                else fail("Unsupported item property: " + member);
                return receiver;
            }
            if (owner.equals(BP)) {
                // of is static and starts a new builder from a Material token; every other
                // property method mutates an existing builder.
                if (name.equals("of") && descriptor.equals("(L" + MATERIAL + ";)L" + BP + ";")) {
                    return new BlockBuilder(token(args[0], MATERIAL));
                }
                BlockBuilder builder = blockBuilder(receiver);
                if (name.equals("strength") && descriptor.equals("(FF)L" + BP + ";")) {
                    builder.hardness = boundedFloat(args[0]); builder.resistance = boundedFloat(args[1]);
                } else if (name.equals("strength") && descriptor.equals("(F)L" + BP + ";")) {
                    // The one-argument strength uses the same value for hardness and resistance.
                    builder.hardness = boundedFloat(args[0]); builder.resistance = builder.hardness;
                } else if (name.equals("sound") && descriptor.equals("(L" + SOUND_TYPE + ";)L" + BP + ";"))
                    builder.sound = token(args[0], SOUND_TYPE);
                else if (name.equals("requiresCorrectToolForDrops") && descriptor.equals("()L" + BP + ";"))
                    builder.requiresTool = true;
                else if (name.equals("noOcclusion") && descriptor.equals("()L" + BP + ";"))
                    builder.noOcclusion = true;
                else fail("Unsupported block property: " + member);
                return receiver;
            }
            fail("Unsupported API call: " + member); return null;
        }

        /**
         * Memoised per registration: the first call runs the supplier and stores the result, later
         * calls return it. The resolving flag refuses a cycle, such as a block supplier that gets
         * a second block whose supplier gets the first.
         */
        Object resolve(Registration registration) {
            if (registration.resolved != null) return registration.resolved;
            if (registration.resolving) fail("Cyclic registration supplier dependencies");
            registration.resolving = true;
            registration.resolved = run(registration.supplier, Phase.SUPPLIER, null);
            registration.resolving = false;
            return registration.resolved;
        }

        /**
         * Recognises only a ()V constructor of exactly aload_0, invokespecial Object.<init>()V,
         * return.
         */
        boolean isEmptyConstructor(Method method) {
            if (!method.name.equals("<init>") || !method.descriptor.equals("()V") || method.code.size() != 3) return false;
            Instruction first = method.code.get(0), second = method.code.get(1), third = method.code.get(2);
            return first.opcode == Opcodes.ALOAD && Integer.valueOf(0).equals(first.value)
                    && second.opcode == Opcodes.INVOKESPECIAL && "java/lang/Object".equals(second.owner)
                    && "<init>".equals(second.name) && "()V".equals(second.descriptor)
                    && third.opcode == Opcodes.RETURN;
        }

        /**
         * Replaces a Cell by the object its constructor produced; any other value is returned as
         * is.
         */
        Object unwrap(Object value) {
            if (value instanceof Cell cell) {
                if (cell.value == null) fail("Uninitialized object used");
                return cell.value;
            }
            return value;
        }

        /**
         * ILOAD and ISTORE need an Integer, FLOAD and FSTORE a Float, and ALOAD and ASTORE need a
         * value that is neither.
         */
        void checkLocalType(int opcode, Object value) {
            boolean integer = opcode == Opcodes.ILOAD || opcode == Opcodes.ISTORE;
            boolean floating = opcode == Opcodes.FLOAD || opcode == Opcodes.FSTORE;
            if ((integer && !(value instanceof Integer)) || (floating && !(value instanceof Float))
                    || (!integer && !floating && (value instanceof Integer || value instanceof Float))) {
                fail("Local opcode has incompatible value type");
            }
        }

        /**
         * Pairs each payload with the declared return types it may satisfy, e.g. an ItemValue for
         * Item or BlockItem, a BlockValue only for Block, a String only for String.
         */
        void checkReturn(Object value, String declaredType) {
            Object unwrapped = unwrap(value);
            boolean valid = unwrapped instanceof ItemValue && (declaredType.equals(ITEM)
                    || declaredType.equals(BLOCK_ITEM))
                    || unwrapped instanceof BlockValue && declaredType.equals(BLOCK)
                    || unwrapped instanceof SoundValue && declaredType.equals(SOUND)
                    || unwrapped instanceof ItemBuilder && declaredType.equals(IP)
                    || unwrapped instanceof BlockBuilder && declaredType.equals(BP)
                    || unwrapped instanceof ResourceValue && declaredType.equals(RL)
                    || unwrapped instanceof String && declaredType.equals("java/lang/String");
            if (!valid) fail("Supplier/helper return does not match its declared type");
            // A plain Item has no block reference, so it cannot be returned where BlockItem is
            // declared.
            if (declaredType.equals(BLOCK_ITEM) && unwrapped instanceof ItemValue item && item.block == null) {
                fail("Plain Item cannot satisfy BlockItem return type");
            }
        }

        ItemBuilder itemBuilder(Object value) {
            Object object = unwrap(value);
            if (!(object instanceof ItemBuilder)) fail("Expected Item.Properties");
            return (ItemBuilder) object;
        }
        BlockBuilder blockBuilder(Object value) {
            Object object = unwrap(value);
            if (!(object instanceof BlockBuilder)) fail("Expected Block.Properties");
            return (BlockBuilder) object;
        }
        /**
         * The value must be a Token of the expected owner; the name is returned, e.g. "RARE" for a
         * Rarity token.
         */
        String token(Object value, String owner) {
            if (!(value instanceof Token token) || !token.owner.equals(owner)) fail("Wrong enum/API constant type");
            return ((Token) value).name;
        }
        String string(Object value) {
            if (!(value instanceof String)) fail("Expected constant string");
            return (String) value;
        }
        /**
         * Both bounds are inclusive, so stacksTo(64) is accepted and stacksTo(65) refused.
         */
        int boundedInt(Object value, int min, int max) {
            if (!(value instanceof Integer number) || number < min || number > max) {
                fail("Integer property is outside supported bounds");
            }
            return (Integer) value;
        }
        /**
         * NaN and infinities fail isFinite; finite values must lie between 0 and one million
         * inclusive.
         */
        float boundedFloat(Object value) {
            if (!(value instanceof Float number) || !Float.isFinite(number) || number < 0 || number > 1_000_000f) {
                fail("Float property is outside supported bounds");
            }
            return (Float) value;
        }
        /**
         * Paths may hold only lowercase letters, digits, underscore, dot, slash and hyphen, up to
         * 256 characters, with no ".." and no leading slash; "gems/ruby" passes, "Ruby" fails.
         */
        String path(String value) {
            if (value.length() > 256 || !value.matches("[a-z0-9_./-]+") || value.contains("..") || value.startsWith("/")) {
                fail("Invalid registry/resource path");
            }
            return value;
        }
        /**
         * With mod ID "mymod", "mymod:ding" passes because "ding" is a valid path, while
         * "other:ding" fails the namespace check.
         */
        String resource(String value) {
            if (!value.startsWith(modId + ":")) fail("Simple sound resource locations must retain the mod namespace");
            path(value.substring(modId.length() + 1));
            return value;
        }
        /**
         * Every refusal carries the current location, a class name during parsing or a method key
         * during evaluation; extract rethrows it as SubsetRejectionException.
         */
        void fail(String message) { throw new LegacyApiNames.Refusal(location + ": " + message); }
    }
}
