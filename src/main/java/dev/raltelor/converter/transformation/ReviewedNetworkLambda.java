/*
 * Decides whether a network lambda shape is accepted. The factory must return the contract type,
 * then match one of two capturing forms or one of four no-capture forms built from strings, mod
 * message classes, packet buffers and Supplier. A message type counts only when its internal name
 * is in ownedNames. Any null argument, or a Type that is not a method type, yields false instead
 * of an exception.
 */
package dev.raltelor.converter.transformation;

import java.util.Arrays;
import java.util.Set;

import org.objectweb.asm.Type;

/** Allow-list of network message lambda shapes accepted for conversion. */
public final class ReviewedNetworkLambda {
  private static final Type STRING = Type.getObjectType("java/lang/String");
  private static final Type SUPPLIER = Type.getObjectType("java/util/function/Supplier");
  /**
   * These are the two accepted internal names for a packet buffer parameter.
   */
  private static final Set<String> BUFFERS =
      Set.of("net/minecraft/network/PacketBuffer", "net/minecraft/network/FriendlyByteBuf");
  private static final Set<String> CONTEXTS =
      Set.of("net/minecraftforge/fml/network/NetworkEvent$Context",
          "net/minecraftforge/network/NetworkEvent$Context");
  private static final Set<String> SERVER_PLAYERS =
      Set.of("net/minecraft/entity/player/ServerPlayerEntity",
          "net/minecraft/server/level/ServerPlayer");

  private ReviewedNetworkLambda() {}

  public static boolean accepts(
      String contract,
      String name,
      Type sam,
      Type instantiated,
      Type factory,
      Set<String> ownedNames) {
    // All inputs are checked for null and method sort before any Type method is called on them.
    // The factory's return must equal the contract interface.
    if (contract == null || name == null || sam == null || instantiated == null
        || factory == null || ownedNames == null || sam.getSort() != Type.METHOD
        || instantiated.getSort() != Type.METHOD || factory.getSort() != Type.METHOD
        || !factory.getReturnType().equals(Type.getObjectType(contract))) {
      return false;
    }
    Type[] captured = factory.getArgumentTypes();
    Type[] arguments = instantiated.getArgumentTypes();
    Type result = instantiated.getReturnType();
    // The Runnable must capture exactly two values: a mod message first, then a network context.
    if (contract.equals("java/lang/Runnable")) {
      return name.equals("run")
          && sam.getDescriptor().equals("()V")
          && sam.equals(instantiated)
          && captured.length == 2
          && message(captured[0], ownedNames)
          && context(captured[1]);
    }
    // A one-capture Supplier must return exactly the captured value, and that value must be a
    // server player. Example: factory
    // (Lnet/minecraft/server/level/ServerPlayer;)Ljava/util/function/Supplier; with instantiated
    // ()Lnet/minecraft/server/level/ServerPlayer; passes.
    if (contract.equals("java/util/function/Supplier") && captured.length == 1) {
      return name.equals("get")
          && sam.getDescriptor().equals("()Ljava/lang/Object;")
          && arguments.length == 0
          && result.equals(captured[0])
          && result.getSort() == Type.OBJECT
          && SERVER_PLAYERS.contains(result.getInternalName());
    }
    // Every remaining form must capture nothing. A Supplier with two or more captures ends up
    // refused here.
    if (captured.length != 0) {
      return false;
    }
    return switch (contract) {
      case "java/util/function/Supplier" ->
          name.equals("get")
              && sam.getDescriptor().equals("()Ljava/lang/Object;")
              && arguments.length == 0
              && result.equals(STRING);
      case "java/util/function/Predicate" ->
          name.equals("test")
              && sam.getDescriptor().equals("(Ljava/lang/Object;)Z")
              && Arrays.equals(arguments, new Type[] {STRING})
              && result.equals(Type.BOOLEAN_TYPE);
      // The first argument must be a mod message. The second must be either a buffer or Supplier
      // itself, and the result must be void.
      case "java/util/function/BiConsumer" ->
          name.equals("accept")
              && sam.getDescriptor().equals("(Ljava/lang/Object;Ljava/lang/Object;)V")
              && arguments.length == 2
              && message(arguments[0], ownedNames)
              && (buffer(arguments[1]) || arguments[1].equals(SUPPLIER))
              && result.equals(Type.VOID_TYPE);
      // This maps a buffer argument to a mod message result.
      case "java/util/function/Function" ->
          name.equals("apply")
              && sam.getDescriptor().equals("(Ljava/lang/Object;)Ljava/lang/Object;")
              && arguments.length == 1
              && buffer(arguments[0])
              && message(result, ownedNames);
      default -> false;
    };
  }

  /**
   * This returns false for primitive and array types, because only Type.OBJECT is checked against
   * ownedNames.
   */
  private static boolean message(Type type, Set<String> ownedNames) {
    return type.getSort() == Type.OBJECT && ownedNames.contains(type.getInternalName());
  }

  private static boolean buffer(Type type) {
    return type.getSort() == Type.OBJECT && BUFFERS.contains(type.getInternalName());
  }

  private static boolean context(Type type) {
    return type.getSort() == Type.OBJECT && CONTEXTS.contains(type.getInternalName());
  }
}
