// Stand-in for net.minecraftforge.srgutils (0.6.2): only the members this project calls. Built with
// the project, never packed into the mod jar; the game provides the real library.
package net.minecraftforge.srgutils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/** One mapping from an original to a mapped namespace. Unknown names come back unchanged. */
public interface IMappingFile {
    /** Reads ProGuard (named side original), TSRG v1 or TSRG v2 text; v2 gives its first two names. */
    static IMappingFile load(InputStream input) throws IOException {
        return MappingReader.read(input);
    }

    Collection<? extends IPackage> getPackages();

    Collection<? extends IClass> getClasses();

    /** Null when no class has this original name. */
    IClass getClass(String original);

    String remapClass(String original);

    /** Union of both files; for a class or member in both, this file's entry is kept. */
    IMappingFile merge(IMappingFile other);

    interface INode {
        String getOriginal();

        String getMapped();
    }

    interface IPackage extends INode {
    }

    interface IClass extends INode {
        Collection<? extends IField> getFields();

        Collection<? extends IMethod> getMethods();

        IField getField(String original);

        IMethod getMethod(String original, String originalDescriptor);

        String remapField(String original);

        String remapMethod(String original, String originalDescriptor);
    }

    interface IField extends INode {
        /** Original-side descriptor, or null when the file names none. */
        String getDescriptor();
    }

    interface IMethod extends INode {
        String getDescriptor();

        /** The descriptor with its classes mapped through the same file. */
        String getMappedDescriptor();
    }
}
