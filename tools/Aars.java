/*
 * Runs in three phases. First, each AAR is read: its jars are unpacked into the classes folder,
 * and its R.txt lines are kept under the package from its manifest. Next, every resource type and
 * name in any R.txt gets one new id, which is possible only after every AAR has been read. Last,
 * one R.java per package is generated by rClass from the shared id map, and all of them are
 * compiled into the classes folder. ids is filled in the first phase, numbered in the second and
 * read in the third.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build step for Maven, which puts no AAR on a class path: unpacks each AAR's classes.jar (and
 * libs/*.jar) into the classes folder, and writes and compiles the libraries' R classes from each
 * R.txt, one id per resource type and name across all libraries, as an app build does.
 * Usage: java tools/Aars.java AAR[:AAR...] CLASSES_DIR R_SOURCES_DIR
 */
public class Aars {
    /**
     * Reads the package attribute from a text manifest; only the first match is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        Path classes = Path.of(args[1]);
        Path sources = Path.of(args[2]);
        // package -> R.txt lines; resource type -> name -> id
        Map<String, List<String>> packages = new TreeMap<>();
        // Types keep first-seen order, which sets their type numbers. Names are kept sorted, which
        // sets entry numbers.
        Map<String, Map<String, Integer>> ids = new LinkedHashMap<>();
        // Parts are split on the platform path separator; empty parts, such as from a trailing
        // separator, are skipped.
        for (String aar : args[0].split(File.pathSeparator)) {
            if (aar.isEmpty()) continue;
            try (ZipFile zip = new ZipFile(aar)) {
                String manifest = null;
                List<String> rTxt = List.of();
                for (ZipEntry entry : zip.stream().toList()) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        // Every AAR unpacks into the same folder, so a later archive overwrites a
                        // class file with the same path.
                        unpack(zip.getInputStream(entry).readAllBytes(), classes);
                    } else if (name.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    } else if (name.equals("R.txt")) {
                        rTxt = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).lines().toList();
                    }
                }
                Matcher m = manifest == null ? null : PACKAGE.matcher(manifest);
                // An AAR without R.txt or without a package in its manifest contributes only its
                // classes.
                if (rTxt.isEmpty() || m == null || !m.find()) continue;
                // AARs that declare the same package share one R class, with their lines appended.
                packages.computeIfAbsent(m.group(1), k -> new ArrayList<>()).addAll(rTxt);
                for (String line : rTxt) {
                    String[] f = line.split(" ");
                    // Lines look like "int type name value". Styleable int lines hold array
                    // indexes, not ids, and int[] lines fail the first test, so neither gets an
                    // id.
                    if (f[0].equals("int") && !f[1].equals("styleable")) {
                        // putIfAbsent gives a name declared by several libraries one id; the value
                        // in R.txt is ignored.
                        ids.computeIfAbsent(f[1], k -> new TreeMap<>()).putIfAbsent(f[2], 0);
                    }
                }
            }
        }
        int type = 0;
        for (Map<String, Integer> names : ids.values()) {
            type++;
            int entry = 0;
            for (Map.Entry<String, Integer> e : names.entrySet()) {
                // Types count from 1 and entries from 0. The third name of the second type becomes
                // 0x7f020002.
                e.setValue(0x7f000000 | type << 16 | entry++);
            }
        }
        List<File> written = new ArrayList<>();
        for (Map.Entry<String, List<String>> p : packages.entrySet()) {
            Path file = sources.resolve(p.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, rClass(p.getKey(), p.getValue(), ids));
            written.add(file.toFile());
        }
        // With no R.txt in any AAR there is nothing to compile.
        if (written.isEmpty()) return;
        var javac = ToolProvider.getSystemJavaCompiler();
        var files = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8);
        // The R classes are compiled straight into the folder that holds the unpacked library
        // classes.
        boolean ok = javac.getTask(null, files, null,
                List.of("-nowarn", "-d", classes.toString()), null,
                files.getJavaFileObjectsFromFiles(written)).call();
        if (!ok) throw new IllegalStateException("R classes did not compile");
    }

    private static void unpack(byte[] jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // After normalising, entries whose path would leave the classes folder, such as
                // "../x", fail startsWith and are skipped.
                Path out = classes.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(classes)) continue;
                Files.createDirectories(out.getParent());
                // On a ZipInputStream, readAllBytes reads only the current entry.
                Files.write(out, in.readAllBytes());
            }
        }
    }

    /** R.java for one package; styleable arrays get the attr ids that their index lines name. */
    private static String rClass(String pkg, List<String> lines, Map<String, Map<String, Integer>> ids) {
        Map<String, Map<String, String>> fields = new TreeMap<>();
        Map<String, String[]> arrays = new TreeMap<>();
        for (String line : lines) {
            // The limit of four keeps an array literal's spaces inside f[3]. "int[] styleable Foo
            // { 0x1, 0x0 }" yields the array part "{ 0x1, 0x0 }".
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            if (f[0].equals("int[]")) {
                // Removing braces and whitespace and then splitting on commas turns that literal
                // into ["0x1", "0x0"].
                arrays.put(f[2], f[3].replaceAll("[{}\\s]", "").split(","));
            } else if (f[1].equals("styleable")) {
                fields.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], f[3]);
            } else {
                // Ids come from the shared map built in main, so a name has the same value in
                // every package's R.
                fields.computeIfAbsent(f[1], k -> new TreeMap<>())
                        .put(f[2], "0x" + Integer.toHexString(ids.get(f[1]).get(f[2])));
            }
        }
        for (Map.Entry<String, String> index : fields.getOrDefault("styleable", Map.of()).entrySet()) {
            String styleable = null;
            // The longest matching array name wins. With arrays Foo and Foo_Bar, the index
            // Foo_Bar_color picks Foo_Bar and attr "color".
            for (String array : arrays.keySet()) {
                if (index.getKey().startsWith(array + "_")
                        && (styleable == null || array.length() > styleable.length())) styleable = array;
            }
            if (styleable == null) continue;
            String attr = index.getKey().substring(styleable.length() + 1);
            String[] values = arrays.get(styleable);
            int i = Integer.parseInt(index.getValue());
            Integer id = ids.getOrDefault("attr", Map.of()).get(attr);
            // Only 0x0 slots are filled with the attr's new id. Known values, out-of-range indexes
            // and unknown attrs are left as they are. values is the array held in arrays, so the
            // change reaches the output.
            if (i < values.length && values[i].equals("0x0") && id != null) values[i] = "0x" + Integer.toHexString(id);
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        Set<String> types = new TreeSet<>(fields.keySet());
        // A styleable class is written whenever arrays exist, even with no index fields.
        if (!arrays.isEmpty()) types.add("styleable");
        for (String type : types) {
            out.append("    public static final class ").append(type).append(" {\n");
            for (Map.Entry<String, String> e : fields.getOrDefault(type, Map.of()).entrySet()) {
                out.append("        public static final int ").append(e.getKey()).append(" = ").append(e.getValue()).append(";\n");
            }
            if (type.equals("styleable")) {
                for (Map.Entry<String, String[]> e : arrays.entrySet()) {
                    out.append("        public static final int[] ").append(e.getKey()).append(" = { ")
                            .append(String.join(", ", e.getValue())).append(" };\n");
                }
            }
            out.append("    }\n");
        }
        return out.append("}\n").toString();
    }
}
