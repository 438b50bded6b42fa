// Stand-in for net.minecraftforge.srgutils (0.6.2): only the members this project calls. Built with
// the project, never packed into the mod jar; the game provides the real library.
package net.minecraftforge.srgutils;

/** Mappings over several named namespaces. */
public interface INamedMappingFile {
    IMappingFile getMap(String from, String to);
}
