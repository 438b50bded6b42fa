/*
 * Decides whether a lambda's contract, SAM name and types match one of four accepted lifecycle or
 * command shapes. It only returns a boolean and throws nothing of its own.
 */
package dev.raltelor.converter.transformation;

import org.objectweb.asm.Type;

/** Allow-list of lifecycle and command lambda shapes accepted for conversion. */
public final class ReviewedLifecycleLambda {
  private ReviewedLifecycleLambda() {}

  /** Accepts only a matching no-capture lambda factory for a supported lifecycle SAM. */
  public static boolean accepts(
      String contract,
      String name,
      Type sam,
      Type instantiated,
      Type factory) {
    // A factory with any arguments captures values, so every capturing lambda is refused.
    if (factory.getArgumentTypes().length != 0) {
      return false;
    }
    String descriptor = instantiated.getDescriptor();
    return switch (contract) {
      case "java/lang/Runnable" ->
          name.equals("run")
              && sam.getDescriptor().equals("()V")
              && sam.equals(instantiated);
      // The SAM is the erased Consumer form, while the instantiated parameter must be exactly
      // FMLCommonSetupEvent.
      case "java/util/function/Consumer" ->
          name.equals("accept")
              && sam.getDescriptor().equals("(Ljava/lang/Object;)V")
              && descriptor.equals(
                  "(Lnet/minecraftforge/fml/event/lifecycle/FMLCommonSetupEvent;)V");
      // Either of two command-source types is accepted as the tested value.
      case "java/util/function/Predicate" ->
          name.equals("test")
              && sam.getDescriptor().equals("(Ljava/lang/Object;)Z")
              && (descriptor.equals("(Lnet/minecraft/command/CommandSource;)Z")
                  || descriptor.equals("(Lnet/minecraft/commands/CommandSourceStack;)Z"));
      case "com/mojang/brigadier/Command" ->
          name.equals("run")
              && sam.getDescriptor().equals("(Lcom/mojang/brigadier/context/CommandContext;)I")
              && sam.equals(instantiated);
      default -> false;
    };
  }
}
