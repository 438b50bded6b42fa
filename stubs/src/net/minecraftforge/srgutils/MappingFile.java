// Stand-in for net.minecraftforge.srgutils (0.6.2): only the members this project calls. Built with
// the project, never packed into the mod jar; the game provides the real library.
package net.minecraftforge.srgutils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/** One original-to-mapped view; the first entry for a name wins. */
final class MappingFile implements IMappingFile {
    private final Map<String, Node> packages = new LinkedHashMap<>();
    private final Map<String, Type> classes = new LinkedHashMap<>();

    void addPackage(String original, String mapped) {
        packages.putIfAbsent(original, new Node(original, mapped));
    }

    Type addClass(String original, String mapped) {
        return classes.computeIfAbsent(original, name -> new Type(original, mapped));
    }

    @Override
    public Collection<? extends IPackage> getPackages() {
        return Collections.unmodifiableCollection(packages.values());
    }

    @Override
    public Collection<? extends IClass> getClasses() {
        return Collections.unmodifiableCollection(classes.values());
    }

    @Override
    public IClass getClass(String original) {
        return classes.get(original);
    }

    @Override
    public String remapClass(String original) {
        // A class name missing from the map comes back unchanged in this stub, nested names
        // included; the srgutils MappingFile instead remaps the part before the last '$' of an
        // unknown nested name and keeps the inner suffix.
        Type type = classes.get(original);
        return type == null ? original : type.mapped;
    }

    @Override
    public IMappingFile merge(IMappingFile other) {
        MappingFile result = new MappingFile();
        for (IMappingFile file : new IMappingFile[] {this, other}) {
            for (IPackage pkg : file.getPackages()) result.addPackage(pkg.getOriginal(), pkg.getMapped());
            for (IClass type : file.getClasses()) {
                Type merged = result.addClass(type.getOriginal(), type.getMapped());
                for (IField field : type.getFields()) merged.addField(field.getOriginal(), field.getMapped(), field.getDescriptor());
                for (IMethod method : type.getMethods()) merged.addMethod(method.getOriginal(), method.getMapped(), method.getDescriptor());
            }
        }
        return result;
    }

    /** Rewrites every class named in a field or method descriptor; other characters are kept. */
    static String remapDescriptor(String descriptor, UnaryOperator<String> classes) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < descriptor.length()) {
            char c = descriptor.charAt(i++);
            result.append(c);
            if (c == 'L') {
                int end = descriptor.indexOf(';', i);
                if (end < 0) throw new IllegalArgumentException("Invalid descriptor: " + descriptor);
                result.append(classes.apply(descriptor.substring(i, end))).append(';');
                i = end + 1;
            }
        }
        return result.toString();
    }

    private static class Node implements IPackage {
        final String original;
        final String mapped;

        Node(String original, String mapped) {
            this.original = original;
            this.mapped = mapped;
        }

        @Override public String getOriginal() { return original; }

        @Override public String getMapped() { return mapped; }
    }

    final class Type extends Node implements IClass {
        private final Map<String, Field> fields = new LinkedHashMap<>();
        private final Map<String, Method> methods = new LinkedHashMap<>();

        Type(String original, String mapped) {
            super(original, mapped);
        }

        void addField(String original, String mapped, String descriptor) {
            fields.putIfAbsent(original, new Field(original, mapped, descriptor));
        }

        void addMethod(String original, String mapped, String descriptor) {
            methods.putIfAbsent(original + descriptor, new Method(original, mapped, descriptor));
        }

        @Override public Collection<? extends IField> getFields() { return Collections.unmodifiableCollection(fields.values()); }

        @Override public Collection<? extends IMethod> getMethods() { return Collections.unmodifiableCollection(methods.values()); }

        @Override public IField getField(String original) { return fields.get(original); }

        @Override public IMethod getMethod(String original, String descriptor) { return methods.get(original + descriptor); }

        @Override
        public String remapField(String original) {
            Field field = fields.get(original);
            return field == null ? original : field.mapped;
        }

        @Override
        public String remapMethod(String original, String descriptor) {
            Method method = methods.get(original + descriptor);
            return method == null ? original : method.mapped;
        }
    }

    private static final class Field extends Node implements IField {
        private final String descriptor;

        Field(String original, String mapped, String descriptor) {
            super(original, mapped);
            this.descriptor = descriptor;
        }

        @Override public String getDescriptor() { return descriptor; }
    }

    private final class Method extends Node implements IMethod {
        private final String descriptor;

        Method(String original, String mapped, String descriptor) {
            super(original, mapped);
            this.descriptor = descriptor;
        }

        @Override public String getDescriptor() { return descriptor; }

        @Override public String getMappedDescriptor() { return remapDescriptor(descriptor, MappingFile.this::remapClass); }
    }
}
