// Stand-in for net.minecraftforge.srgutils (0.6.2): only the members this project calls. Built with
// the project, never packed into the mod jar; the game provides the real library.
package net.minecraftforge.srgutils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Detects and parses ProGuard, TSRG v1 and TSRG v2 text. */
final class MappingReader {
    private static final Map<String, String> PRIMITIVES = Map.of("boolean", "Z", "byte", "B", "char", "C",
            "short", "S", "int", "I", "long", "J", "float", "F", "double", "D", "void", "V");

    private MappingReader() {
    }

    static IMappingFile read(InputStream input) throws IOException {
        // '#' starts a comment in every format; blank lines are skipped.
        List<String> lines = new String(input.readAllBytes(), StandardCharsets.UTF_8).lines()
                .map(line -> line.indexOf('#') < 0 ? line : line.substring(0, line.indexOf('#')))
                .map(String::stripTrailing).filter(line -> !line.isBlank()).toList();
        if (lines.isEmpty()) throw new IOException("Empty mapping file");
        String first = lines.get(0);
        // TSRG v2 parameter lines are kept as method parameters by srgutils, but this stub's TSRG
        // reader drops them, so no parameter names come out of a v2 file here.
        if (first.startsWith("tsrg2 ")) return tsrg(lines.subList(1, lines.size()), first.substring(6).trim().split(" +"));
        if (first.contains(" -> ") && first.endsWith(":")) return proguard(lines);
        // Any text that is neither TSRG v2 nor ProGuard is parsed as TSRG v1 here. srgutils also
        // detects SRG, XSRG, CSRG and Tiny files, but here their class lines fail the part count
        // and throw.
        return tsrg(lines, new String[] {"left", "right"});
    }

    /** Named side first: "a.b.C -> x:" then "    [1:2:]type name[(args)][:n:n] -> y". */
    private static IMappingFile proguard(List<String> lines) throws IOException {
        IMappingBuilder builder = IMappingBuilder.create("left", "right");
        IMappingBuilder.IClass type = null;
        for (String line : lines) {
            int arrow = line.indexOf(" -> ");
            if (arrow < 0) throw invalid(line);
            String left = line.substring(0, arrow).trim();
            String right = line.substring(arrow + 4).trim();
            if (!Character.isWhitespace(line.charAt(0))) {
                if (!right.endsWith(":")) throw invalid(line);
                type = builder.addClass(internal(left), internal(right.substring(0, right.length() - 1)));
                continue;
            }
            if (type == null) throw invalid(line);
            left = left.replaceFirst("^(\\d+:)+", "");
            int open = left.indexOf('(');
            String[] head = (open < 0 ? left : left.substring(0, open)).split(" ");
            if (head.length != 2) throw invalid(line);
            if (open < 0) {
                type.field(head[1], right).descriptor(descriptor(head[0]));
                continue;
            }
            int close = left.indexOf(')', open);
            if (close < 0) throw invalid(line);
            StringBuilder method = new StringBuilder("(");
            String arguments = left.substring(open + 1, close);
            if (!arguments.isEmpty()) for (String argument : arguments.split(",")) method.append(descriptor(argument.trim()));
            type.method(method.append(')').append(descriptor(head[0])).toString(), head[1], right);
        }
        return builder.build().getMap("left", "right");
    }

    /** Class lines at column 0 (a package ends with '/'), members one tab in, deeper lines skipped. */
    private static IMappingFile tsrg(List<String> lines, String[] names) throws IOException {
        IMappingBuilder builder = IMappingBuilder.create(names);
        IMappingBuilder.IClass type = null;
        for (String line : lines) {
            String[] parts = line.trim().split(" +");
            if (!Character.isWhitespace(line.charAt(0))) {
                if (parts.length != names.length) throw invalid(line);
                if (parts[0].endsWith("/")) {
                    for (int i = 0; i < parts.length; i++) if (parts[i].endsWith("/")) parts[i] = parts[i].substring(0, parts[i].length() - 1);
                    builder.addPackage(parts);
                    type = null;
                } else type = builder.addClass(parts);
                continue;
            }
            // Parameter and "static" lines of TSRG v2 sit two tabs in.
            if (line.startsWith("\t\t")) continue;
            if (type == null) throw invalid(line);
            if (parts.length == names.length) type.field(parts);
            else if (parts.length == names.length + 1) {
                String[] member = new String[names.length];
                member[0] = parts[0];
                System.arraycopy(parts, 2, member, 1, names.length - 1);
                if (parts[1].startsWith("(")) type.method(parts[1], member);
                else type.field(member).descriptor(parts[1]);
            } else throw invalid(line);
        }
        return builder.build().getMap(names[0], names[1]);
    }

    private static String internal(String name) {
        return name.replace('.', '/');
    }

    private static String descriptor(String type) throws IOException {
        String dimensions = "";
        while (type.endsWith("[]")) {
            dimensions += "[";
            type = type.substring(0, type.length() - 2);
        }
        if (type.isEmpty()) throw new IOException("Invalid ProGuard type");
        String primitive = PRIMITIVES.get(type);
        return dimensions + (primitive != null ? primitive : "L" + internal(type) + ";");
    }

    private static IOException invalid(String line) {
        return new IOException("Invalid mapping line: " + line.strip());
    }
}
