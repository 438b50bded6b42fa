// Stand-in for net.minecraftforge.srgutils (0.6.2): only the members this project calls. Built with
// the project, never packed into the mod jar; the game provides the real library.
package net.minecraftforge.srgutils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Builder and result in one: entries keep one name per namespace. */
final class NamedMappingFile implements IMappingBuilder, INamedMappingFile {
    private final List<String> names;
    private final List<String[]> packages = new ArrayList<>();
    private final List<Type> classes = new ArrayList<>();

    NamedMappingFile(String... names) {
        this.names = List.of(names);
    }

    @Override
    public IPackage addPackage(String... names) {
        packages.add(names);
        return new IPackage() { };
    }

    @Override
    public IClass addClass(String... names) {
        Type type = new Type(names);
        classes.add(type);
        return type;
    }

    @Override
    public INamedMappingFile build() {
        return this;
    }

    @Override
    public IMappingFile getMap(String from, String to) {
        // A namespace that is not in the list gives -1 here, so indexing the name arrays fails
        // with an ArrayIndexOutOfBoundsException; srgutils instead rejects an unknown from or to
        // name with an IllegalArgumentException.
        int source = names.indexOf(from);
        int target = names.indexOf(to);
        // Descriptors are stored in the first namespace and rewritten into the source one.
        Map<String, String> toSource = new HashMap<>();
        for (Type type : classes) toSource.putIfAbsent(type.names[0], type.names[source]);
        MappingFile result = new MappingFile();
        for (String[] pkg : packages) result.addPackage(pkg[source], pkg[target]);
        for (Type type : classes) {
            MappingFile.Type mapped = result.addClass(type.names[source], type.names[target]);
            for (Field field : type.fields) {
                mapped.addField(field.names[source], field.names[target],
                        field.descriptor == null ? null : MappingFile.remapDescriptor(field.descriptor, name -> toSource.getOrDefault(name, name)));
            }
            for (Method method : type.methods) {
                mapped.addMethod(method.names[source], method.names[target],
                        MappingFile.remapDescriptor(method.descriptor, name -> toSource.getOrDefault(name, name)));
            }
        }
        return result;
    }

    private static final class Type implements IClass {
        final String[] names;
        final List<Field> fields = new ArrayList<>();
        final List<Method> methods = new ArrayList<>();

        Type(String[] names) {
            this.names = names;
        }

        @Override
        public IField field(String... names) {
            Field field = new Field(names);
            fields.add(field);
            return field;
        }

        @Override
        public IMethod method(String descriptor, String... names) {
            methods.add(new Method(names, descriptor));
            return new IMethod() { };
        }
    }

    private static final class Field implements IField {
        final String[] names;
        String descriptor;

        Field(String[] names) {
            this.names = names;
        }

        @Override
        public IField descriptor(String descriptor) {
            this.descriptor = descriptor;
            return this;
        }
    }

    private record Method(String[] names, String descriptor) {
    }
}
