/*
 * Runs ASM's Analyzer over one method, with a SimpleVerifier subclass as the interpreter and
 * CheckedFrame as the frame type. Each uninitialized object carries an identity token: the NEW
 * instruction node for new objects, and a per-verifier thisToken for a constructor's receiver.
 * CheckedFrame inspects the frame before each instruction. After a constructor call executes, it
 * swaps every copy of the token's value for its initialized form. The interpreter methods refuse
 * uninitialized operands, copies and mixed merges. All type questions go to LinkageHierarchy.
 * After analysis, every instruction inside a try range must hold no uninitialized value. Refusals
 * surface as AnalyzerExceptions of the form code: owner.method, or through LinkageHierarchy.fail.
 */
package dev.raltelor.converter.transformation.linkage;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.Interpreter;
import org.objectweb.asm.tree.analysis.SimpleVerifier;

/**
 * A bytecode verifier interpreter that tracks uninitialized values by identity, separates
 * invokespecial constructor/super initialization from ordinary calls, answers reference-type
 * questions from the linkage hierarchy without class loading, and rejects manipulated, aliased,
 * branch-dependent, or exceptionally observable uninitialized values.
 */
final class InitializationVerifier extends SimpleVerifier {

  // Every copy of one `new` result (or of the constructor receiver) shares the same token.
  private static final class Uninitialized extends BasicValue {
    /**
     * For a new object this is its NEW instruction node; for a constructor receiver it is
     * thisToken.
     */
    private final Object token;
    /**
     * Marks the constructor receiver rather than a NEW result. It decides which copies are allowed
     * and which constructor owners are accepted.
     */
    private final boolean isThis;

    Uninitialized(Type type, Object token, boolean isThis) {
      super(type);
      this.token = token;
      this.isThis = isThis;
    }

    @Override
    public boolean equals(Object other) {
      // Equality uses token identity alone. Every value produced by one NEW instruction is equal,
      // while two NEW instructions of the same type produce unequal values.
      return other instanceof Uninitialized value && token == value.token;
    }

    @Override
    public int hashCode() {
      // The hash is by token identity, which keeps it consistent with equals.
      return System.identityHashCode(token);
    }
  }

  // An initialized receiver that is proven to be `this`.
  private static final class ThisValue extends ReferenceValue {
    /**
     * Always this verifier's thisToken, whether created for a non-constructor receiver or after a
     * super or own constructor call.
     */
    private final Object token;

    ThisValue(Type type, Object token) {
      super(type);
      this.token = token;
    }

    @Override
    public boolean equals(Object other) {
      // Equal only to another ThisValue with the same token. ReferenceValue.equals refuses any
      // subclass, so a ThisValue and a plain reference are never equal in either direction.
      return other instanceof ThisValue value && token == value.token;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(token);
    }
  }

  // A plain initialized reference; equal only to other plain references of the same type.
  private static class ReferenceValue extends BasicValue {
    ReferenceValue(Type type) {
      super(type);
    }

    @Override
    public boolean equals(Object other) {
      // The exact-class check keeps ThisValue apart from plain references. ASM's Frame.merge uses
      // equals to detect a change, so replacing a ThisValue with a plain reference counts as a
      // change.
      return other != null
          && other.getClass() == ReferenceValue.class
          && getType().equals(((ReferenceValue) other).getType());
    }

    @Override
    public int hashCode() {
      return getType().hashCode();
    }
  }

  private final ClassNode owner;
  private final MethodNode method;
  private final LinkageHierarchy hierarchy;
  /**
   * When true, a constructor may call another constructor of its own class as well as the
   * superclass constructor.
   */
  private final boolean ownDelegation;
  /**
   * One token per verifier, and the verifier is created per analyzed method.
   */
  private final Object thisToken = new Object();

  private InitializationVerifier(
      ClassNode owner, MethodNode method, LinkageHierarchy hierarchy, boolean ownDelegation) {
    // The analyzed class is described to SimpleVerifier from its ClassNode, so its own type,
    // superclass and interfaces never need a lookup. A null superName is passed through as a null
    // super type.
    super(
        Opcodes.ASM9,
        Type.getObjectType(owner.name),
        owner.superName == null ? null : Type.getObjectType(owner.superName),
        owner.interfaces.stream().map(Type::getObjectType).toList(),
        (owner.access & Opcodes.ACC_INTERFACE) != 0);
    this.owner = owner;
    this.method = method;
    this.hierarchy = hierarchy;
    this.ownDelegation = ownDelegation;
  }

  static Frame<BasicValue>[] analyze(ClassNode owner, MethodNode method, LinkageHierarchy hierarchy)
      throws AnalyzerException {
    // Delegation to an own-class constructor is refused by default.
    return analyze(owner, method, hierarchy, false);
  }

  static Frame<BasicValue>[] analyze(
      ClassNode owner, MethodNode method, LinkageHierarchy hierarchy, boolean ownDelegation)
      throws AnalyzerException {
    InitializationVerifier interpreter =
        new InitializationVerifier(owner, method, hierarchy, ownDelegation);
    // The anonymous Analyzer installs CheckedFrame so the per-instruction checks run. Its edge
    // hooks only add checkpoints, and returning true keeps every exception edge.
    Frame<BasicValue>[] frames =
        new Analyzer<BasicValue>(interpreter) {
          @Override
          protected Frame<BasicValue> newFrame(int locals, int stack) {
            return interpreter.new CheckedFrame(locals, stack);
          }

          @Override
          protected Frame<BasicValue> newFrame(Frame<? extends BasicValue> frame) {
            return interpreter.new CheckedFrame(frame);
          }

          @Override
          protected void newControlFlowEdge(int from, int to) {
            OperationControl.checkpoint();
          }

          @Override
          protected boolean newControlFlowExceptionEdge(int from, int to) {
            OperationControl.checkpoint();
            return true;
          }
        }.analyze(owner.name, method);
    // No instruction covered by an exception handler may hold an uninitialized value in its
    // locals or operand stack.
    for (TryCatchBlockNode block : method.tryCatchBlocks) {
      // Indexes run from the handler range start (inclusive) to its end (exclusive). Unreachable
      // instructions have null frames and are skipped. For example, a new object still awaiting
      // its constructor inside a try range is refused.
      int start = method.instructions.indexOf(block.start);
      int end = method.instructions.indexOf(block.end);
      for (int index = start; index < end; index++) {
        OperationControl.checkpoint();
        if (frames[index] != null && uninitialized(frames[index])) {
          LinkageHierarchy.fail(
              "UNINITIALIZED_HANDLER_UNSUPPORTED", owner.name + "." + method.name);
        }
      }
    }
    return frames;
  }

  @Override
  public BasicValue newParameterValue(boolean instance, int local, Type type) {
    // The receiver is tracked by identity: uninitialized inside constructors, proven `this`
    // elsewhere.
    if (instance && local == 0) {
      // Inside a constructor the receiver starts uninitialized with isThis set. Other instance
      // methods get a ThisValue. Static parameters fall through to the superclass.
      return method.name.equals("<init>")
          ? new Uninitialized(type, thisToken, true)
          : new ThisValue(type, thisToken);
    }
    return super.newParameterValue(instance, local, type);
  }

  @Override
  public BasicValue newValue(Type type) {
    // Reference-typed values are wrapped so that their equality depends only on their type.
    return referenceValue(super.newValue(type));
  }

  @Override
  public BasicValue newOperation(AbstractInsnNode instruction) throws AnalyzerException {
    OperationControl.checkpoint();
    // The NEW instruction node itself becomes the token, tying every later copy back to that
    // allocation.
    return instruction.getOpcode() == Opcodes.NEW
        ? new Uninitialized(
            Type.getObjectType(((TypeInsnNode) instruction).desc), instruction, false)
        : super.newOperation(instruction);
  }

  @Override
  public BasicValue copyOperation(AbstractInsnNode instruction, BasicValue value)
      throws AnalyzerException {
    // ASM routes loads, stores and DUP variants through this method. Storing a new object with
    // ASTORE, or copying it with DUP_X1, is therefore refused, while the usual NEW, DUP, <init>
    // sequence passes.
    if (value instanceof Uninitialized uninitialized) {
      // Only DUP of a `new` result and ALOAD 0 of the constructor receiver may copy an
      // uninitialized value.
      boolean allowed =
          instruction.getOpcode() == Opcodes.DUP && !uninitialized.isThis
              || instruction.getOpcode() == Opcodes.ALOAD
                  && uninitialized.isThis
                  && ((VarInsnNode) instruction).var == 0;
      if (!allowed) {
        reject(instruction, "UNINITIALIZED_ALIAS_UNSUPPORTED");
      }
    }
    return super.copyOperation(instruction, value);
  }

  @Override
  public BasicValue unaryOperation(AbstractInsnNode instruction, BasicValue value)
      throws AnalyzerException {
    // Unary uses such as CHECKCAST or GETFIELD on an uninitialized value are refused.
    requireInitialized(instruction, value);
    return super.unaryOperation(instruction, value);
  }

  @Override
  public BasicValue binaryOperation(AbstractInsnNode instruction, BasicValue first, BasicValue second)
      throws AnalyzerException {
    // PUTFIELD is a binary operation, so writing a field of the receiver before its constructor
    // call is refused as well.
    requireInitialized(instruction, first);
    requireInitialized(instruction, second);
    return super.binaryOperation(instruction, first, second);
  }

  @Override
  public BasicValue ternaryOperation(
      AbstractInsnNode instruction, BasicValue first, BasicValue second, BasicValue third)
      throws AnalyzerException {
    requireInitialized(instruction, first);
    requireInitialized(instruction, second);
    requireInitialized(instruction, third);
    return super.ternaryOperation(instruction, first, second, third);
  }

  @Override
  public BasicValue naryOperation(AbstractInsnNode instruction, List<? extends BasicValue> values)
      throws AnalyzerException {
    // A call counts as a constructor call purely by the method name <init>.
    boolean constructor =
        instruction instanceof MethodInsnNode call && call.name.equals("<init>");
    for (int index = 0; index < values.size(); index++) {
      if (constructor && index == 0) {
        // A constructor call must receive a still-uninitialized receiver; every other argument
        // must be initialized.
        if (!(values.get(0) instanceof Uninitialized)) {
          reject(instruction, "CONSTRUCTOR_RECEIVER_ALREADY_INITIALIZED");
        }
      } else {
        requireInitialized(instruction, values.get(index));
      }
    }
    // Opcode, owner and receiver-position checks for constructor calls are made in
    // CheckedFrame.execute before this runs.
    return super.naryOperation(instruction, values);
  }

  @Override
  public void returnOperation(AbstractInsnNode instruction, BasicValue value, BasicValue expected)
      throws AnalyzerException {
    // Returning an uninitialized value is refused even though CheckedFrame also checks exits.
    requireInitialized(instruction, value);
    super.returnOperation(instruction, value, expected);
  }

  @Override
  public BasicValue merge(BasicValue first, BasicValue second) {
    if (first instanceof Uninitialized || second instanceof Uninitialized) {
      // Uninitialized values merge only with a copy of the same token. For example, two branches
      // that each push a different NEW result cannot join.
      if (first.equals(second) && second.equals(first)) {
        return first;
      }
      LinkageHierarchy.fail("UNINITIALIZED_MERGE_UNSUPPORTED", owner.name + "." + method.name);
    }
    // Proof of `this` survives a merge only when both sides are the same receiver; otherwise it
    // degrades to a plain reference of its type.
    if (first instanceof ThisValue && second instanceof ThisValue && first.equals(second)) {
      return first;
    }
    if (first instanceof ThisValue) {
      first = new ReferenceValue(first.getType());
    }
    if (second instanceof ThisValue) {
      second = new ReferenceValue(second.getType());
    }
    // The merged result is wrapped again so it compares by type like every other plain reference.
    return referenceValue(super.merge(first, second));
  }

  @Override
  protected boolean isInterface(Type type) {
    // Only object types can be interfaces here; array and primitive types answer false.
    return type.getSort() == Type.OBJECT && hierarchy.isInterface(type.getInternalName());
  }

  @Override
  protected Type getSuperClass(Type type) {
    // Arrays have Object as superclass. Every other type's parent comes from the hierarchy rather
    // than from loading the class.
    if (type.getSort() == Type.ARRAY) {
      return Type.getObjectType("java/lang/Object");
    }
    String parent = hierarchy.type(type.getInternalName()).superName();
    return parent == null ? null : Type.getObjectType(parent);
  }

  @Override
  protected boolean isAssignableFrom(Type target, Type actual) {
    return hierarchy.assignable(target, actual);
  }

  @Override
  protected boolean isSubTypeOf(BasicValue value, BasicValue expected) {
    // The check compares only types, so a ThisValue or plain reference is judged purely by its
    // type.
    return hierarchy.assignable(expected.getType(), value.getType());
  }

  @Override
  protected Class<?> getClass(Type type) {
    // This must never silently turn class resolution into dynamic loading/linking.
    throw new TransformationException("CLASSLOADING_FORBIDDEN: " + type);
  }

  /**
   * True only for a receiver that was proven this at that point and was not degraded by a merge
   * with a different value.
   */
  static boolean provenThis(BasicValue value) {
    return value instanceof ThisValue;
  }

  /**
   * Its checks read the frame state before the instruction runs, so they see the operands the
   * instruction is about to consume.
   */
  private final class CheckedFrame extends Frame<BasicValue> {
    CheckedFrame(int locals, int stack) {
      super(locals, stack);
    }

    CheckedFrame(Frame<? extends BasicValue> frame) {
      super(frame);
    }

    @Override
    public void execute(AbstractInsnNode instruction, Interpreter<BasicValue> interpreter)
        throws AnalyzerException {
      OperationControl.checkpoint();
      int opcode = instruction.getOpcode();
      // ISTORE through ASTORE covers every typed local store opcode.
      if (method.name.equals("<init>")
          && instruction instanceof VarInsnNode variable
          && variable.var == 0
          && opcode >= Opcodes.ISTORE
          && opcode <= Opcodes.ASTORE) {
        // Constructors may not overwrite local 0, which holds the receiver.
        reject(instruction, "CONSTRUCTOR_LOCAL_ZERO_REWRITE_UNSUPPORTED");
      }
      // Any uninitialized value in the locals or the stack blocks branching. A constructor that
      // branches before calling its super constructor is refused, because local 0 is still
      // uninitialized.
      if ((instruction instanceof JumpInsnNode
              || instruction instanceof TableSwitchInsnNode
              || instruction instanceof LookupSwitchInsnNode)
          && uninitialized(this)) {
        reject(instruction, "UNINITIALIZED_CONTROL_FLOW_UNSUPPORTED");
      }
      // The check covers the whole stack, not only the top, so a POP with an unrelated value on
      // top is still refused.
      if ((opcode == Opcodes.POP || opcode == Opcodes.POP2 || opcode == Opcodes.SWAP)
          && stackHasUninitialized(this)) {
        reject(instruction, "UNINITIALIZED_STACK_MANIPULATION_UNSUPPORTED");
      }
      // IRETURN through RETURN covers every return opcode. A constructor that returns or throws
      // before initializing its receiver is refused.
      if ((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN || opcode == Opcodes.ATHROW)
          && uninitialized(this)) {
        reject(instruction, "UNINITIALIZED_AT_EXIT");
      }
      Uninitialized initializing = null;
      if (instruction instanceof MethodInsnNode call && call.name.equals("<init>")) {
        // In ASM frames a long or double takes one stack slot, so the argument count locates the
        // receiver. For example, a stack of X, X, int with descriptor (I)V gives 3 - 1 - 1 = 1,
        // the second X.
        int receiver = getStackSize() - Type.getArgumentTypes(call.desc).length - 1;
        if (receiver < 0 || !(getStack(receiver) instanceof Uninitialized)) {
          reject(instruction, "INVALID_CONSTRUCTOR_RECEIVER");
        }
        // reject always throws, so this cast runs only on an Uninitialized receiver.
        initializing = (Uninitialized) getStack(receiver);
        // Constructors may only be invoked through INVOKESPECIAL on a non-interface method.
        if (call.getOpcode() != Opcodes.INVOKESPECIAL || call.itf) {
          reject(instruction, "INVALID_CONSTRUCTOR_OPCODE");
        }
        // A receiver may be initialized only inside a constructor, and only through the superclass
        // or, with ownDelegation, the own class.
        if (initializing.isThis) {
          if (!method.name.equals("<init>")
              || (!call.owner.equals(owner.superName)
                  && (!ownDelegation || !call.owner.equals(owner.name)))) {
            reject(instruction, "CONSTRUCTOR_DELEGATION_UNSUPPORTED");
          }
        } else if (!initializing.getType().getInternalName().equals(call.owner)) {
          reject(instruction, "NEW_CONSTRUCTOR_OWNER_MISMATCH");
        }
      }
      // Executing pops the receiver and arguments. The copy left behind by DUP, and any ALOAD 0
      // copies, are replaced below.
      super.execute(instruction, interpreter);
      if (initializing != null) {
        // Replace every copy of the initialized value, found by identity, with its initialized
        // form.
        BasicValue initialized =
            initializing.isThis
                ? new ThisValue(initializing.getType(), thisToken)
                : new ReferenceValue(initializing.getType());
        for (int index = 0; index < getLocals(); index++) {
          if (initializing.equals(getLocal(index))) {
            setLocal(index, initialized);
          }
        }
        for (int index = 0; index < getStackSize(); index++) {
          if (initializing.equals(getStack(index))) {
            setStack(index, initialized);
          }
        }
      }
    }
  }

  /**
   * Scans every local first, then the stack.
   */
  private static boolean uninitialized(Frame<BasicValue> frame) {
    for (int index = 0; index < frame.getLocals(); index++) {
      if (frame.getLocal(index) instanceof Uninitialized) {
        return true;
      }
    }
    return stackHasUninitialized(frame);
  }

  private static boolean stackHasUninitialized(Frame<BasicValue> frame) {
    for (int index = 0; index < frame.getStackSize(); index++) {
      if (frame.getStack(index) instanceof Uninitialized) {
        return true;
      }
    }
    return false;
  }

  private void requireInitialized(AbstractInsnNode instruction, BasicValue value)
      throws AnalyzerException {
    if (value instanceof Uninitialized) {
      reject(instruction, "UNINITIALIZED_REFERENCE_USE");
    }
  }

  private void reject(AbstractInsnNode instruction, String code) throws AnalyzerException {
    throw new AnalyzerException(instruction, code + ": " + owner.name + "." + method.name);
  }

  /**
   * Values that are null, untyped, not references according to LinkageHierarchy.reference, or
   * already ReferenceValue (ThisValue included) are returned unchanged.
   */
  private static BasicValue referenceValue(BasicValue value) {
    return value == null
            || value.getType() == null
            || !LinkageHierarchy.reference(value.getType())
            || value instanceof ReferenceValue
        ? value
        : new ReferenceValue(value.getType());
  }
}
