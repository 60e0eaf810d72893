/*
 * Runs the resource side of the build as one fixed sequence from main, and each step reads what
 * the step before it left on disk. unpack fills target/aar-res and collects each library's R.txt
 * lines. rewriteAarRes and buildFrameworkExtension then read those res dirs. A single aapt run
 * writes R.txt into r-scratch, and both writeLibraryRClasses and checkCommittedRClasses read ids
 * from that one table. The static base and target fields are shared by every method, so nothing
 * works until main has assigned them.
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build, run by exec-maven-plugin with the JDK's source launcher:
 *   java build-tools/AndroidBuild.java BASEDIR TARGET ANDROID_ALL_JAR FRAMEWORK_RES_APK
 * 1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
 *    target/test-classes) and its res/ into target/aar-res, rewritten where aapt v1 rejects it.
 * 2. Declares the framework names the AARs use that API 29's framework-res lacks, at their real
 *    ids, in a small package "android" (target/android-ext.apk).
 * 3. Runs aapt v1 over the app's res (first) and the AARs' res into target/resources.ap_.
 * 4. Writes each library's R class with its own symbols and the final ids, except for packages
 *    whose R class is committed; those are checked against aapt's ids instead.
 */
public class AndroidBuild {
    /**
     * Both are assigned at the top of main and never change afterwards; every output path is
     * resolved against target, and source paths against base.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        Path androidAll = Paths.get(args[2]);
        Path frameworkRes = Paths.get(args[3]);

        // aar-res is wiped first so that res from an AAR removed since the last run is not passed
        // to aapt again.
        Path aarRes = target.resolve("aar-res");
        deleteTree(aarRes);
        // A TreeMap keeps library packages sorted, so R classes are written in a stable order.
        // Each value holds the raw R.txt lines of every AAR that declares that package.
        Map<String, List<String>> libSymbols = new TreeMap<>();
        // These are file names, so a test AAR with the same name as a main one is skipped below,
        // because its classes are already in target/classes.
        Set<String> mainAars = new HashSet<>();
        List<Path> resDirs = new ArrayList<>();
        // list returns the AARs sorted by path, which fixes the order of the -S arguments; a
        // missing aars/main gives an empty list.
        for (Path aar : list(target.resolve("aars/main"))) {
            mainAars.add(aar.getFileName().toString());
            // For example, "foo-1.0.aar" becomes "foo-1.0", so its res ends up in
            // aar-res/foo-1.0/res, the path checked on the next lines.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            unpack(aar, target.resolve("classes"), aarRes.resolve(name), libSymbols);
            Path res = aarRes.resolve(name).resolve("res");
            if (Files.isDirectory(res)) resDirs.add(res);
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            if (!mainAars.contains(aar.getFileName().toString())) {
                // With null resOut and libSymbols, a test-only AAR contributes only classes; its
                // res and R.txt are ignored.
                unpack(aar, target.resolve("test-classes"), null, null);
            }
        }
        // This must run after every AAR is unpacked, because a macro defined in one AAR's res can
        // be used in another's.
        rewriteAarRes(resDirs);

        Path ext = buildFrameworkExtension(resDirs, androidAll);

        // r-scratch is cleared so that an R.txt left by an earlier run can never be read; -J and
        // --output-text-symbols both write into it.
        Path scratch = target.resolve("r-scratch");
        deleteTree(scratch);
        Files.createDirectories(scratch);
        // The app's own res is the first -S, which gives it priority over the AAR dirs added after
        // it. --auto-add-overlay lets those later dirs add resources the app lacks. The extension
        // apk comes before framework-res in the -I list.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", ext.toString(), "-I", frameworkRes.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        cmd.addAll(List.of("-J", scratch.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", scratch.toString()));
        // run throws with aapt's output on a nonzero exit, so R classes are never written from a
        // failed packaging.
        run(cmd);

        // The keys are type/name, for example "string/foo" mapped to "0x7f0b0001"; library R
        // classes and the committed-class check both look up values here.
        Map<String, String> ids = readSymbols(scratch.resolve("R.txt"));
        writeLibraryRClasses(libSymbols, ids);
        checkCommittedRClasses(ids);
    }

    // ---- 1. AARs ----

    static void unpack(Path aar, Path classesOut, Path resOut, Map<String, List<String>> libSymbols) throws IOException {
        // pkg stays null when the AAR has no manifest or no package attribute, and then the AAR's
        // symbols are dropped further down.
        String pkg = null;
        List<String> symbols = List.of();
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unzipJar(in, classesOut);
                    }
                } else if (resOut != null && n.startsWith("res/")) {
                    Path out = resOut.resolve(n);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else if (n.equals("AndroidManifest.xml")) {
                    String xml = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    // The manifest is matched as text, not parsed as XML: the first package="..."
                    // wins.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    // Lines such as "int string foo 0x7f0b0001" are kept whole with blank lines
                    // removed; writeLibraryRClasses splits them later.
                    symbols = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).lines()
                            .filter(l -> !l.isBlank()).toList();
                }
            }
        }
        if (libSymbols != null && pkg != null && !symbols.isEmpty()) {
            // Several AARs may share a package. Their lines are appended together, and any
            // duplicates collapse later in the per-type TreeMap.
            libSymbols.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(symbols);
        }
    }

    static void unzipJar(InputStream jar, Path out) throws IOException {
        // The nested jar is read straight from the AAR's entry stream, without writing it to disk
        // first.
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // module-info and versioned multi-release classes are skipped, so only base-level
            // classes reach the shared output directory, where module-info files from different
            // jars would collide.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")) continue;
            Path p = out.resolve(n);
            Files.createDirectories(p.getParent());
            // ZipInputStream signals end of stream at the end of the current entry, so each copy
            // takes exactly one entry.
            Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Rewrites what aapt v1 rejects in current AAR res (never the app's own res). */
    static void rewriteAarRes(List<Path> resDirs) throws IOException {
        // All XML files are collected first, because macro definitions from every file are
        // gathered before any file is rewritten.
        List<Path> files = new ArrayList<>();
        for (Path res : resDirs) {
            try (Stream<Path> s = Files.walk(res)) {
                s.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
            }
        }
        // This matches only a macro with a plain-text body. The trailing whitespace is included so
        // that removing the definition leaves no blank line.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        Map<String, String> macros = new HashMap<>();
        for (Path f : files) {
            Matcher m = macro.matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Pattern macroUse = Pattern.compile("@macro/([\\w.]+)");
        Pattern percentDimen = Pattern.compile("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>");
        Pattern styleable = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>");
        Pattern attr = Pattern.compile("<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
        for (Path f : files) {
            String xml = read(f), orig = xml;
            // The self-closing form and the empty <id> element both become <item type="id">.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            xml = macro.matcher(xml).replaceAll("");
            // Up to five passes resolve macros whose value is itself an @macro reference. An
            // unknown name is put back unchanged, which would keep matching, so the loop needs its
            // bound.
            for (int i = 0; i < 5 && macroUse.matcher(xml).find(); i++) {
                xml = macroUse.matcher(xml).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            }
            // For example, <dimen name="x">50%</dimen> becomes <item type="dimen"
            // name="x">50%</item>.
            xml = percentDimen.matcher(xml).replaceAll("<item type=\"dimen\" name=\"$1\">$2</item>");
            // Within each declare-styleable, only the first <attr> of a given name is kept. An
            // android: attr is cut down to a bare reference, dropping its format and any child
            // values.
            xml = styleable.matcher(xml).replaceAll(s -> {
                Set<String> seen = new HashSet<>();
                Matcher a = attr.matcher(s.group());
                StringBuilder sb = new StringBuilder();
                while (a.find()) {
                    String name = a.group(1);
                    String rep = !seen.add(name) ? ""
                            : name.startsWith("android:") ? "<attr name=\"" + name + "\"/>" : a.group();
                    a.appendReplacement(sb, Matcher.quoteReplacement(rep));
                }
                a.appendTail(sb);
                // The text returned from a replaceAll lambda is itself read as a replacement, so
                // any $ or \ inside it has to be quoted.
                return Matcher.quoteReplacement(sb.toString());
            });
            // Only in layout* directories does every "@id/ reference become "@+id/, so each id is
            // declared where it is used.
            if (f.getParent().getFileName().toString().startsWith("layout")) {
                xml = xml.replace("\"@id/", "\"@+id/");
            }
            // Files are rewritten only when their text actually changed.
            if (!xml.equals(orig)) Files.writeString(f, xml);
        }
    }

    // ---- 2. Framework names newer than framework-res ----

    static Path buildFrameworkExtension(List<Path> resDirs, Path androidAll) throws Exception {
        Set<String> colors = new TreeSet<>();
        // Only system_* colors referenced as @android:color/ are collected; the TreeSet keeps
        // values.xml in a stable order.
        Pattern systemColor = Pattern.compile("@android:color/(system_\\w+)");
        for (Path res : resDirs) {
            try (Stream<Path> s = Files.walk(res)) {
                for (Path f : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                    Matcher m = systemColor.matcher(read(f));
                    while (m.find()) colors.add(m.group(1));
                }
            }
        }
        Path dir = target.resolve("android-ext");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        StringBuilder values = new StringBuilder("<resources>\n");
        // With a null parent, the loader takes android.R from the android-all jar alone. getField
        // throws for a name the jar lacks, which fails the build.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            Class<?> attrs = cl.loadClass("android.R$attr"), colorIds = cl.loadClass("android.R$color");
            // These two attrs are always declared: lStar with float format and dataExtractionRules
            // with reference format.
            for (String a : List.of("lStar", "dataExtractionRules")) {
                values.append("  <attr name=\"").append(a).append("\" format=\"")
                        .append(a.equals("lStar") ? "float" : "reference").append("\"/>\n")
                        .append(publicDecl("attr", a, attrs.getField(a).getInt(null)));
            }
            for (String c : colors) {
                // Every color gets the same opaque black value; the <public> line pins it to the
                // id read from the jar.
                values.append("  <color name=\"").append(c).append("\">#ff000000</color>\n")
                        .append(publicDecl("color", c, colorIds.getField(c).getInt(null)));
            }
        }
        Files.writeString(dir.resolve("res/values/values.xml"), values.append("</resources>\n"));
        // Naming the package "android" lets @android: references in the AAR res resolve against
        // this apk as well as framework-res.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = target.resolve("android-ext.apk");
        // -x allows ids outside the application range, so the pinned framework ids are accepted.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static String publicDecl(String type, String name, int id) {
        // %08x zero-pads to eight hex digits: id 0x100 is written as "0x00000100".
        return String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id);
    }

    // ---- 4. R classes ----

    /** type/name -> value, as aapt's R.txt gives it ("0x7f..." or "{ 0x..., ... }"). */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // A limit of 4 keeps an array value whole: "int[] styleable Foo { 0x7f010000,
            // 0x7f010001 }" yields the key "styleable/Foo" and the value "{ 0x7f010000, 0x7f010001
            // }". Lines with fewer parts are skipped.
            String[] p = line.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + "/" + p[2], p[3].trim());
        }
        return ids;
    }

    static void writeLibraryRClasses(Map<String, List<String>> libSymbols, Map<String, String> ids) throws IOException {
        Path out = target.resolve("generated-sources/r");
        // The output is wiped so that R classes for libraries that are gone disappear as well.
        deleteTree(out);
        for (Map.Entry<String, List<String>> lib : libSymbols.entrySet()) {
            String pkg = lib.getKey();
            Path rel = Paths.get(pkg.replace('.', '/'), "R.java");
            // A package whose R.java is committed under src/main/java gets no generated class,
            // which avoids a duplicate class; checkCommittedRClasses covers it instead.
            if (Files.exists(base.resolve("src/main/java").resolve(rel))) continue;
            Map<String, Map<String, String>> byType = new TreeMap<>();
            for (String line : lib.getValue()) {
                String[] p = line.split(" ", 4);
                String v = ids.get(p[1] + "/" + p[2]);
                if (v == null) continue; // an older AAR's R.txt also lists symbols its dependencies no longer have
                // Type and name come from the library's R.txt but the value from aapt's table. For
                // int[] lines, the braces are stripped and put back, so "{ 0x1, 0x2 }" stays "{
                // 0x1, 0x2 }".
                byType.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], p[0].equals("int[]") ? "{" + v.replaceAll("[{}]", "") + "}" : v);
            }
            StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
            for (Map.Entry<String, Map<String, String>> t : byType.entrySet()) {
                src.append("  public static final class ").append(t.getKey()).append(" {\n    private ")
                        .append(t.getKey()).append("() {}\n");
                for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                    // A value starting with "{" is what makes the field an int[].
                    src.append("    public static int").append(f.getValue().startsWith("{") ? "[] " : " ")
                            .append(f.getKey()).append(" = ").append(f.getValue()).append(";\n");
                }
                src.append("  }\n");
            }
            Path file = out.resolve(rel);
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.append("}\n"));
        }
    }

    /**
     * A committed R class keeps its ids (pinned in res/values/public.xml); the build fails when aapt
     * gave one of its fields another value. aapt v1 can pin no attr outside type 0x01, so the attr
     * and anim fields of androidx.fragment's R, and its styleable indices (ordered by attr id), are
     * left out: fragment's code never reads those.
     */
    static void checkCommittedRClasses(Map<String, String> ids) throws IOException {
        // Each class body is captured lazily, up to the next nested class or the end of the file.
        Pattern clazz = Pattern.compile("class (\\w+) \\{(.*?)(?=public static final class|\\z)", Pattern.DOTALL);
        // Only int fields match; int[] fields fail at "int[". A field with no initializer counts
        // as committed 0.
        Pattern field = Pattern.compile("public static int (\\w+)(?: = (\\w+))?;");
        List<String> wrong = new ArrayList<>();
        for (String rel : List.of("id/my/imocam/R.java", "androidx/lifecycle/runtime/R.java", "androidx/fragment/R.java")) {
            String src = read(base.resolve("src/main/java").resolve(rel));
            Matcher c = clazz.matcher(src);
            while (c.find()) {
                String type = c.group(1);
                if (rel.startsWith("androidx/fragment") && List.of("attr", "anim", "styleable").contains(type)) continue;
                Matcher f = field.matcher(c.group(2));
                while (f.find()) {
                    // Integer.decode accepts both "0x7f0a0001" and plain decimal.
                    int committed = f.group(2) == null ? 0 : Integer.decode(f.group(2));
                    String v = ids.get(type + "/" + f.group(1));
                    // A field that aapt did not produce at all (v null) also counts as a mismatch.
                    if (v == null || Integer.decode(v) != committed) {
                        wrong.add(rel + " " + type + "." + f.group(1) + " = " + committed + ", aapt: " + v);
                    }
                }
            }
        }
        // All mismatches are gathered before failing, so a single run reports every field that
        // differs.
        if (!wrong.isEmpty()) {
            throw new IllegalStateException("committed R ids differ from aapt's:\n" + String.join("\n", wrong));
        }
    }

    // ---- helpers ----

    static List<Path> list(Path dir) throws IOException {
        // A missing directory gives an empty list, so an absent aars/test is allowed.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().toList();
        }
    }

    static String read(Path p) throws IOException {
        return Files.readString(p, StandardCharsets.UTF_8);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order deletes children before their parent directory, because a
            // non-empty directory cannot be deleted.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }

    static void run(List<String> cmd) throws Exception {
        // stderr is merged into stdout and read to the end before waitFor, so the process cannot
        // stall on a full pipe, and its text ends up in the failure message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            // Only the first two arguments name the command, for example "aapt package failed:".
            throw new IllegalStateException(String.join(" ", cmd.subList(0, 2)) + " failed:\n" + out);
        }
    }
}
