package dev.raltelor.converter.transformation;

import java.util.Map;

import org.objectweb.asm.ClassWriter;

/** Class writer that resolves common superclasses from the supplied class bytes. */
public final class OfflineClassWriter extends ClassWriter {
  private final ClassHierarchy hierarchy;

  /**
   * Superclass lookups use only the supplied bytes, so the writer never falls back to loading
   * classes as ClassWriter's default does.
   */
  public OfflineClassWriter(int flags, Map<String, byte[]> classes) {
    super(flags);
    this.hierarchy = new ClassHierarchy(classes);
  }

  @Override
  protected String getCommonSuperClass(String type1, String type2) {
    return hierarchy.commonSuperClass(type1, type2);
  }
}
