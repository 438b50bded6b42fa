/*
 * Answers subtype questions about class types without loading any class, for the offline verifier
 * in this package. isInterface, superType, isAssignable and commonSuperClass all resolve names
 * through header, which keeps only a class file's super name, interfaces and interface flag. Bytes
 * come from the platform class loader for java/, javax/, jdk/ and sun/ names, and otherwise from
 * the caller's map, with this class's own loader as a fallback for dev/raltelor/runtime/ names.
 * Parsed headers are cached per instance, and an unresolvable name throws rather than defaulting
 * to java/lang/Object.
 */
package dev.raltelor.converter.transformation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class ClassHierarchy {
    private static final int MAX_CLASS_BYTES = 16 * 1024 * 1024;
    private static final Type OBJECT = Type.getObjectType("java/lang/Object");
    private final Map<String, byte[]> classes = new HashMap<>();
    /**
     * Lazily filled cache, so each name is read and parsed at most once per instance.
     */
    private final Map<String, Header> headers = new HashMap<>();

    /**
     * A key may be the internal name or that name plus ".class", and both forms store under the
     * internal name, so supplying a/B and a/B.class together fails as a duplicate.
     */
    ClassHierarchy(Map<String, byte[]> suppliedClasses) {
        suppliedClasses.forEach((key, bytes) -> {
            ClassReader reader = new ClassReader(bytes);
            String name = reader.getClassName();
            if (!key.equals(name) && !key.equals(name + ".class")) {
                throw new TransformationException("Hierarchy entry name differs from its class file: " + key);
            }
            if (classes.putIfAbsent(name, bytes.clone()) != null) {
                throw new TransformationException("Duplicate hierarchy class: " + name);
            }
        });
    }

    /**
     * Arrays and primitives return false without a lookup; an unknown class type throws in header.
     */
    boolean isInterface(Type type) {
        return type.getSort() == Type.OBJECT && header(type.getInternalName()).isInterface();
    }

    /**
     * A class with no super name, such as java/lang/Object, yields null.
     */
    Type superType(Type type) {
        if (type.getSort() == Type.ARRAY) return OBJECT;
        String parent = header(type.getInternalName()).superName();
        return parent == null ? null : Type.getObjectType(parent);
    }

    boolean isAssignable(Type target, Type source) {
        if (target.equals(source)) return true;
        if (!reference(target) || !reference(source)) return false;
        if (source.getSort() == Type.ARRAY) {
            if (target.getSort() == Type.ARRAY) return isAssignable(component(target), component(source));
            // Called only so that a missing target class throws instead of returning false.
            header(target.getInternalName());
            return target.equals(OBJECT) || target.getInternalName().equals("java/lang/Cloneable")
                    || target.getInternalName().equals("java/io/Serializable");
        }
        if (target.getSort() == Type.ARRAY) return false;
        header(target.getInternalName());
        header(source.getInternalName());
        // A class is assignable to each interface it implements or extends transitively.
        ArrayDeque<String> queue = new ArrayDeque<>();
        HashSet<String> visited = new HashSet<>();
        queue.add(source.getInternalName());
        while (!queue.isEmpty()) {
            String next = queue.removeFirst();
            // Skipping visited names keeps diamond interface graphs and cyclic input from looping;
            // the walk is capped at 8192 names.
            if (!visited.add(next)) continue;
            if (next.equals(target.getInternalName())) return true;
            Header current = header(next);
            if (current.superName() != null) queue.add(current.superName());
            queue.addAll(current.interfaces());
            if (visited.size() > 8_192) throw new TransformationException("Hierarchy traversal limit exceeded");
        }
        return false;
    }

    String commonSuperClass(String first, String second) {
        return common(type(first), type(second)).getInternalName();
    }

    /**
     * Example: Integer and Long are not assignable either way, and Integer's superclass Number
     * accepts Long, so Number is returned; their arrays give [Ljava/lang/Number;.
     */
    private Type common(Type first, Type second) {
        ensureAvailable(first);
        ensureAvailable(second);
        if (isAssignable(first, second)) return first;
        if (isAssignable(second, first)) return second;
        if (first.getSort() == Type.ARRAY && second.getSort() == Type.ARRAY) {
            Type firstElement = component(first);
            Type secondElement = component(second);
            if (reference(firstElement) && reference(secondElement)) {
                return Type.getType("[" + common(firstElement, secondElement).getDescriptor());
            }
            return OBJECT;
        }
        // Mixed array and class pairs, and any pair with an interface, fall back to
        // java/lang/Object.
        if (first.getSort() == Type.ARRAY || second.getSort() == Type.ARRAY || isInterface(first) || isInterface(second)) return OBJECT;
        Set<Type> visited = new HashSet<>();
        Type candidate = first;
        // Returns the first superclass of first that second is assignable to; reaching a null
        // super throws.
        while ((candidate = superType(candidate)) != null) {
            if (!visited.add(candidate)) throw new TransformationException("Cyclic hierarchy at " + candidate);
            if (isAssignable(candidate, second)) return candidate;
        }
        throw new TransformationException("No proven common superclass for " + first + " and " + second);
    }

    /**
     * Forces lookups for class types and array element types so that unknown names throw early.
     */
    private void ensureAvailable(Type type) {
        if (type.getSort() == Type.ARRAY) ensureAvailable(component(type));
        else if (type.getSort() == Type.OBJECT) header(type.getInternalName());
    }

    private Header header(String name) {
        Header cached = headers.get(name);
        if (cached != null) return cached;
        // Platform classes are consulted only for whitelisted JDK namespaces.
        byte[] bytes = platformName(name) ? readPlatform(name) : classes.get(name);
        if (bytes == null && name.startsWith("dev/raltelor/runtime/")) bytes = readRuntime(name);
        if (bytes == null) throw new TransformationException("Missing offline hierarchy class: " + name
                + "; refusing to guess java/lang/Object or load mod classes");
        ClassReader reader = new ClassReader(bytes);
        if (!reader.getClassName().equals(name)) {
            throw new TransformationException("Hierarchy resource has a different class name: " + name);
        }
        Header result = new Header(reader.getSuperName(), List.of(reader.getInterfaces()), (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0);
        headers.put(name, result);
        return result;
    }

    private static boolean platformName(String name) {
        return name.startsWith("java/") || name.startsWith("javax/") || name.startsWith("jdk/") || name.startsWith("sun/");
    }

    private static byte[] readPlatform(String name) {
        return read(ClassLoader.getPlatformClassLoader().getResourceAsStream(name + ".class"), name);
    }

    private static byte[] readRuntime(String name) {
        return read(ClassHierarchy.class.getClassLoader().getResourceAsStream(name + ".class"), name);
    }

    private static byte[] read(InputStream input, String name) {
        if (input == null) return null;
        try (input) {
            // Reading one byte past the limit tells a file of exactly 16 MiB from a larger one.
            byte[] bytes = input.readNBytes(MAX_CLASS_BYTES + 1);
            if (bytes.length > MAX_CLASS_BYTES) throw new TransformationException("Oversized hierarchy class: " + name);
            return bytes;
        } catch (IOException exception) {
            throw new TransformationException("Cannot read offline hierarchy class: " + name + ": " + exception.getMessage());
        }
    }

    private static Type type(String name) {
        return name.startsWith("[") ? Type.getType(name) : Type.getObjectType(name);
    }

    private static Type component(Type array) {
        return Type.getType(array.getDescriptor().substring(1));
    }

    private static boolean reference(Type type) {
        return type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY;
    }

    private record Header(String superName, List<String> interfaces, boolean isInterface) {}
}
