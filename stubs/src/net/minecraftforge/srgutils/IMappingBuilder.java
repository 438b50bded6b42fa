// Stand-in for net.minecraftforge.srgutils (0.6.2): only the members this project calls. Built with
// the project, never packed into the mod jar; the game provides the real library.
package net.minecraftforge.srgutils;

/** Builds mappings over the given namespaces; descriptors are written in the first one. */
public interface IMappingBuilder {
    static IMappingBuilder create(String... names) {
        return new NamedMappingFile(names);
    }

    IPackage addPackage(String... names);

    IClass addClass(String... names);

    INamedMappingFile build();

    interface IPackage {
    }

    interface IClass {
        IField field(String... names);

        IMethod method(String descriptor, String... names);
    }

    interface IField {
        IField descriptor(String descriptor);
    }

    interface IMethod {
    }
}
