/*
 * Scans a JAR and records each reference whose owner is neither a JDK package nor an array type.
 * Each becomes a member or class symbol, plus a descriptor symbol when the descriptor is
 * non-empty, with a use count and up to four example class entries. Symbols are staged per class
 * and merged into one sorted inventory capped at `MAX_SYMBOLS`; the cap and unreadable classes are
 * reported as diagnostics. After the scan, symbols owned by classes defined in the JAR are
 * dropped. A database is then generated from the rest, and each symbol is resolved into a report
 * entry. `OperationControl.checkpoint` is called per reference, per merged symbol and per entry.
 */
package dev.raltelor.converter.mapping;

import dev.raltelor.converter.archive.ArchiveScan;
import dev.raltelor.converter.archive.InputRejectedException;
import dev.raltelor.converter.archive.JarEntryVisitor;
import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.bytecode.BytecodeReference;
import dev.raltelor.converter.bytecode.BytecodeReferenceKind;
import dev.raltelor.converter.bytecode.BytecodeScanException;
import dev.raltelor.converter.bytecode.BytecodeScanner;
import dev.raltelor.converter.bytecode.ClassBytecodeScan;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.mapping.source.MappingInputsLoader;
import dev.raltelor.converter.operation.OperationControl;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Non-transforming mapping analysis: scans a JAR, collects its external
 * non-JDK references and resolves them against a database generated from them.
 */
public final class MappingAnalysisService {
    /**
     * Caps distinct symbols both in each class's staging map and in the whole inventory; a symbol
     * already present can still gain uses.
     */
    public static final int MAX_SYMBOLS = 20_000;
    /**
     * A reference with any longer owner, name or descriptor is counted in `observed` but gets no
     * symbol.
     */
    public static final int MAX_SYMBOL_COMPONENT_CHARS = 4096;
    public static final int MAX_CLASS_EVIDENCE = 4;

    /**
     * A null profile path is rejected; otherwise the loaded inputs go to the two-argument
     * `analyze`.
     */
    public MappingReport analyze(Path input, Path explicitSourcePath)
            throws IOException, InputRejectedException {
        if (explicitSourcePath == null) {
            throw new IllegalArgumentException(
                    "Explicit mapping profile required; prepare local data separately");
        }
        return analyze(input, new MappingInputsLoader().load(explicitSourcePath));
    }

    public MappingReport analyze(Path input, MappingInputs inputs)
            throws InputRejectedException {
        // Any scope other than `FULL_ENVIRONMENT` is rejected before the JAR is read.
        if (inputs.scope() != MappingInputs.Scope.FULL_ENVIRONMENT) {
            throw new IllegalArgumentException(
                    "Broad mapping inspection requires full-environment inputs, not a finite bootstrap contract");
        }
        Inventory inventory = new Inventory();
        ArchiveScan scan = new SafeJarReader().scan(input, inventory);
        // References to classes defined inside the input are internal, not external API.
        inventory.references.entrySet().removeIf(entry -> inventory.definitions.contains(entry.getKey().owner()));

        // The database is generated from exactly the external symbols that are resolved below.
        MappingDatabase database = new MappingDatabaseGenerator(inputs).generate(inventory.references.keySet());
        List<MappingReport.Entry> entries = new ArrayList<>();
        for (Map.Entry<LegacySymbol, Usage> entry : inventory.references.entrySet()) {
            OperationControl.checkpoint();
            LegacySymbol symbol = entry.getKey();
            // Descriptor symbols have an empty owner and name, so they are resolved by descriptor
            // alone.
            MappingRule rule = symbol.kind() == SymbolKind.DESCRIPTOR ? database.resolveDescriptor(symbol.descriptor())
                    : database.resolve(symbol);
            Usage usage = entry.getValue();
            entries.add(new MappingReport.Entry(rule, usage.count, List.copyOf(usage.classes), usage.truncated));
        }
        List<String> diagnostics = new ArrayList<>(inputs.diagnostics());
        if (inventory.unreadable > 0) {
            diagnostics.add("Unreadable classes: reference and internal-owner inventory is incomplete.");
        }
        if (inventory.truncated) {
            diagnostics.add("Mapping inventory limit reached; omitted symbols were not resolved or approved.");
        }
        return new MappingReport(scan.input(), inputs.complete(), inputs.sources(), diagnostics,
                inventory.readable, inventory.unreadable, inventory.observed, inventory.truncated, entries);
    }

    private static final class Inventory implements JarEntryVisitor {
        private final BytecodeScanner scanner = new BytecodeScanner();
        /**
         * Keyed by `LegacySymbol`, whose ordering follows `stableKey`, so report entries come out
         * in a fixed order.
         */
        private final TreeMap<LegacySymbol, Usage> references = new TreeMap<>();
        private final Set<String> definitions = new HashSet<>();
        private int readable;
        private int unreadable;
        /**
         * Counts every non-JDK, non-array reference, including those omitted for length or a
         * failed symbol build.
         */
        private long observed;
        private boolean truncated;

        @Override public boolean requiresBytes(String entryName) { return entryName.endsWith(".class"); }

        /**
         * Everything from one class is staged first and merged only after `scan` returns. A class
         * that throws `BytecodeScanException` adds nothing but its unreadable count.
         */
        @Override public void visit(String entryName, byte[] contents) {
            TreeMap<LegacySymbol, Usage> staged = new TreeMap<>();
            // One-element arrays act as mutable holders that the reference lambda can update.
            long[] count = {0};
            boolean[] omitted = {false};
            try {
                ClassBytecodeScan result = scanner.scan(entryName, contents, reference -> {
                    OperationControl.checkpoint();
                    // An array owner such as "[I" (int[].clone()) is a JVM built-in, not an API symbol.
                    if (isJdk(reference.owner()) || reference.owner().startsWith("[")) {
                        return;
                    }
                    // Counted before the length check, so omitted references still show up in
                    // `observed`.
                    count[0]++;
                    if (reference.owner().length() > MAX_SYMBOL_COMPONENT_CHARS
                            || reference.memberName().length() > MAX_SYMBOL_COMPONENT_CHARS
                            || reference.descriptor().length() > MAX_SYMBOL_COMPONENT_CHARS) {
                        omitted[0] = true;
                        return;
                    }
                    // Null comes back for `<clinit>` calls and for references that fail symbol
                    // validation; either case marks the class as truncated.
                    LegacySymbol symbol = from(reference);
                    if (symbol == null) {
                        omitted[0] = true;
                        return;
                    }
                    retain(staged, symbol, entryName, omitted);
                    if (!reference.descriptor().isEmpty()) {
                        try {
                            retain(staged, new LegacySymbol(SymbolKind.DESCRIPTOR, "", "", reference.descriptor()),
                                    entryName, omitted);
                        } catch (IllegalArgumentException ignored) {
                            // An invalid descriptor keeps only the member symbol.
                        }
                    }
                });
                // Only classes that scanned successfully are recorded as definitions, so
                // references to an unreadable class's name stay in the report.
                definitions.add(result.internalName());
                readable++;
                observed += count[0];
                truncated |= omitted[0];
                for (Map.Entry<LegacySymbol, Usage> entry : staged.entrySet()) {
                    OperationControl.checkpoint();
                    // A symbol already in the inventory always merges. A new one joins only while
                    // the inventory holds fewer than `MAX_SYMBOLS`; otherwise it is dropped and
                    // the whole inventory is marked truncated.
                    if (references.containsKey(entry.getKey()) || references.size() < MAX_SYMBOLS) {
                        references.computeIfAbsent(entry.getKey(), ignored -> new Usage()).merge(entry.getValue());
                    } else {
                        truncated = true;
                    }
                }
            } catch (BytecodeScanException exception) {
                unreadable++;
            }
        }

        /** Stages one symbol use for the current class, bounded by MAX_SYMBOLS. */
        private static void retain(Map<LegacySymbol, Usage> target, LegacySymbol symbol, String entryName,
                boolean[] omitted) {
            // Same cap as the inventory: a symbol already staged just gains a use, and a new one
            // past the cap is dropped.
            if (!target.containsKey(symbol) && target.size() >= MAX_SYMBOLS) {
                omitted[0] = true;
                return;
            }
            Usage usage = target.computeIfAbsent(symbol, ignored -> new Usage());
            usage.count++;
            usage.addClass(entryName);
        }
    }

    /**
     * A `<clinit>` call gives null, `<init>` becomes a constructor symbol, and field references
     * become field symbols. Any other kind becomes a class symbol with an empty name and
     * descriptor. A validation `IllegalArgumentException` becomes null.
     */
    private static LegacySymbol from(BytecodeReference reference) {
        try {
            if (reference.kind() == BytecodeReferenceKind.METHOD) {
                if ("<clinit>".equals(reference.memberName())) {
                    return null;
                }
                return new LegacySymbol("<init>".equals(reference.memberName()) ? SymbolKind.CONSTRUCTOR : SymbolKind.METHOD,
                        reference.owner(), reference.memberName(), reference.descriptor());
            }
            return reference.kind() == BytecodeReferenceKind.FIELD
                    ? new LegacySymbol(SymbolKind.FIELD, reference.owner(), reference.memberName(), reference.descriptor())
                    : new LegacySymbol(SymbolKind.CLASS, reference.owner(), "", "");
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Only these four package prefixes count as JDK; other platform packages are kept as external
     * references.
     */
    private static boolean isJdk(String owner) {
        return owner.startsWith("java/") || owner.startsWith("javax/") || owner.startsWith("jdk/") || owner.startsWith("sun/");
    }

    private static final class Usage {
        private long count;
        private final TreeSet<String> classes = new TreeSet<>();
        private boolean truncated;
        private void addClass(String entryName) {
            classes.add(entryName);
            // The TreeSet keeps the smallest names. Adding a fifth class entry drops the last one in
            // sort order and sets truncated, so evidence holds at most four names.
            if (classes.size() > MAX_CLASS_EVIDENCE) {
                classes.pollLast();
                truncated = true;
            }
        }

        /**
         * Each class goes through `addClass`, so the four-name cap holds after merging; counts are
         * added together and truncation from either side carries over.
         */
        private void merge(Usage other) {
            count += other.count;
            other.classes.forEach(this::addClass);
            truncated |= other.truncated;
        }
    }
}
