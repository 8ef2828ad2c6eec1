// Build step (run by exec-maven-plugin in generate-sources): Maven resolves the androidx and material
// AARs but puts none on a class path. This program unpacks them, compiles all resources with Debian's
// aapt (v1) into one resource package, writes R for the app and for each library package, and tells
// Robolectric where the packaged resources are.
//
// args: <basedir> <compile class path> <test class path> <framework-res.apk>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * The static base and target paths are set at the start of main and are read only by main, while
 * each helper gets its paths as arguments.
 */
public class AarPrep {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        // Each class path file holds one line of entries joined by the platform path separator, as
        // split expects.
        List<String> compile = split(Files.readString(Paths.get(args[1])));
        List<String> test = split(Files.readString(Paths.get(args[2])));
        String frameworkRes = args[3];

        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path aars = Files.createDirectories(target.resolve("aars"));

        List<String> jars = new ArrayList<>();
        List<Path> libDirs = new ArrayList<>();
        // Compile-scope AARs unpack their classes into target/classes and are remembered in
        // libDirs in class path order, so that their res folders and R.txt files take part in the
        // aapt run and in writeLibraryRs.
        for (String entry : compile) {
            if (entry.endsWith(".aar")) libDirs.add(unpack(Paths.get(entry), aars, classes));
            else jars.add(entry);
        }
        // Test-only AARs add their classes to test-classes only: their folders are not added to
        // libDirs, so aapt never sees their resources. An AAR that also appears in the compile
        // list is skipped here.
        for (String entry : test)
            if (entry.endsWith(".aar") && !compile.contains(entry)) unpack(Paths.get(entry), aars, testClasses);
        // Only the non-AAR compile entries are written, joined with the platform path separator.
        Files.writeString(target.resolve("classpath.txt"), String.join(File.pathSeparator, jars));

        Path genDir = target.resolve("generated-sources/aapt");
        Path aaptDir = Files.createDirectories(target.resolve("aapt"));
        Files.createDirectories(genDir);
        // -I links against the framework package so that android: references resolve.
        // --auto-add-overlay lets a later -S directory add resources that the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes));
        Path appRes = base.resolve("src/main/res");
        // The app's res goes first among the -S directories, and aapt gives the leftmost match
        // precedence, so an app resource overrides a library resource of the same name.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path lib : libDirs) {
            if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
        }
        // -J receives the app's R.java and -F the packaged resources. --output-text-symbols writes
        // R.txt into aaptDir, which writeLibraryRs then reads for the final values.
        cmd.addAll(List.of("-J", genDir.toString(), "-F", aaptDir.resolve("resources.ap_").toString(),
                "--output-text-symbols", aaptDir.toString()));
        // inheritIO sends aapt's messages to the build log. A nonzero exit throws before any
        // library R class or the test config is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // This must run after aapt, since every value in the library R classes comes from the
        // R.txt that aapt has just written.
        writeLibraryRs(libDirs, aaptDir.resolve("R.txt"), target.resolve("generated-sources/library-r"), classes);

        // The properties file is written under test-classes so that tests find it on their class
        // path.
        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"));
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + aaptDir.resolve("resources.ap_") + "\n"
                        + "android_custom_package=com.draleto.xray\n");
    }

    /**
     * The whole string is trimmed and blank pieces are dropped, so an empty file or a trailing
     * newline gives an empty list rather than one empty entry.
     */
    static List<String> split(String cp) {
        List<String> out = new ArrayList<>();
        for (String s : cp.trim().split(File.pathSeparator)) if (!s.isBlank()) out.add(s);
        return out;
    }

    /** Unzips classes.jar and libs/*.jar into classesDir, res/, R.txt and the manifest into its own folder. */
    static Path unpack(Path aar, Path aars, Path classesDir) throws IOException {
        // Each AAR gets a folder named after its file without ".aar", so foo.aar unpacks to
        // aars/foo.
        Path dir = aars.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
        // The marker is named after the classes folder, so one AAR unpacks once for classes and
        // again for test-classes. The marker is created only after patching finishes, so a run
        // that fails partway is redone in full next time.
        Path done = dir.resolve(".unpacked-" + classesDir.getFileName());
        if (Files.exists(done)) return dir;
        Files.createDirectories(dir);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                // Jar entries are expanded straight into the classes folder, and a later file with
                // the same path replaces an earlier one. Every entry other than jars, res/, R.txt
                // and the manifest is skipped.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unjar(in, classesDir); }
                } else if (name.startsWith("res/") || name.equals("R.txt") || name.equals("AndroidManifest.xml")) {
                    Path out = dir.resolve(name);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
        // Patching happens after all res files are copied and before the marker, so a marked
        // folder is always a patched one.
        fixResources(dir);
        Files.createFile(done);
        return dir;
    }

    /**
     * Files.copy reads only the current entry, because ZipInputStream reports end of stream at the
     * end of each entry. The stream is closed by the caller's try.
     */
    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Skipping META-INF keeps the manifests and signature files of the many jars out of
            // the classes folder.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path f = out.resolve(e.getName());
            Files.createDirectories(f.getParent());
            Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Matches an API qualifier at the end of a folder name: "values-v31" gives 31, while "values"
     * and "drawable-night" do not match.
     */
    static final Pattern VERSION = Pattern.compile("-v(\\d+)$");

    /** What aapt v1 (API 29) needs changed in newer library resources. */
    static void fixResources(Path dir) throws IOException {
        Path res = dir.resolve("res");
        if (!Files.isDirectory(res)) return;
        try (DirectoryStream<Path> folders = Files.newDirectoryStream(res)) {
            for (Path folder : folders) {
                Matcher m = VERSION.matcher(folder.getFileName().toString());
                // Folders qualified for API 30 or higher are removed whole: values-v31 is deleted,
                // and values-v29 and unqualified folders stay.
                if (m.find() && Integer.parseInt(m.group(1)) >= 30) deleteTree(folder);
            }
        }
        try (var files = Files.walk(res)) {
            // Only XML files whose parent folder name starts with "values" are rewritten.
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".xml")
                    && x.getParent().getFileName().toString().startsWith("values"))::iterator) {
                String xml = Files.readString(f, StandardCharsets.UTF_8);
                // Four regex rewrites run over the whole text. <id name= becomes a generic id
                // item. A format attribute is dropped from android: attr declarations, whichever
                // of name and format comes first. A dimen ending in % becomes a fraction item,
                // e.g. <dimen name="x">50%</dimen> becomes <item name="x" type="dimen"
                // format="fraction">50%</item>.
                String fixed = xml.replaceAll("<id name=", "<item type=\"id\" name=")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                                "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                // Files that no rewrite changed are left untouched on disk.
                if (!fixed.equals(xml)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
            }
        }
        // aapt v1 rejects @id/x before @+id/x in one file: declare each id of R.txt first.
        Path rtxt = dir.resolve("R.txt");
        Set<String> declared = new HashSet<>();
        // One Matcher is reused with reset for each file. It accepts id items with type before or
        // after name, including the ones the rewrite above just produced.
        Matcher decl = Pattern.compile("type=\"id\" name=\"([^\"]+)\"|name=\"([^\"]+)\" type=\"id\"").matcher("");
        try (var files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                decl.reset(Files.readString(f, StandardCharsets.UTF_8));
                while (decl.find()) declared.add(decl.group(1) != null ? decl.group(1) : decl.group(2));
            }
        }
        // An R.txt line reads "int id toolbar 0x7f0a0001", so t[1] is the resource type and t[2]
        // the name. Only id names found in no XML file are added. Without an R.txt nothing is
        // written.
        if (Files.exists(rtxt)) {
            StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String line : Files.readAllLines(rtxt)) {
                String[] t = line.split(" ");
                if (t.length >= 3 && t[1].equals("id") && !declared.contains(t[2])) ids.append("  <item type=\"id\" name=\"").append(t[2]).append("\"/>\n");
            }
            Path values = Files.createDirectories(res.resolve("values"));
            // The generated ids go into the unqualified values folder, created if the AAR has
            // none.
            Files.writeString(values.resolve("zz_aar_ids.xml"), ids.append("</resources>\n").toString());
        }
    }

    /**
     * Paths are sorted in reverse so that each child sorts before its parent and every folder is
     * empty by the time it is deleted.
     */
    static void deleteTree(Path p) throws IOException {
        try (var s = Files.walk(p)) {
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }

    /** One R per library package, with the names of that AAR's R.txt and the values of the app's R.txt. */
    static void writeLibraryRs(List<Path> libDirs, Path appRTxt, Path srcDir, Path classesDir) throws IOException {
        // The limit of 4 keeps a styleable value such as "{ 0x1, 0x2 }" in one piece. For example,
        // "int id toolbar 0x7f0a0001" maps "id toolbar" to "int 0x7f0a0001".
        Map<String, String> values = new HashMap<>();        // "type name" -> "int|int[] value"
        for (String line : Files.readAllLines(appRTxt)) {
            String[] t = line.split(" ", 4);
            if (t.length == 4) values.put(t[1] + " " + t[2], t[0] + " " + t[3]);
        }
        // Sorted maps and sets give a stable order in the generated source. AARs that share a
        // package merge their names into one R class.
        Map<String, Map<String, Set<String>>> byPackage = new TreeMap<>();   // package -> type -> names
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path lib : libDirs) {
            Path rtxt = lib.resolve("R.txt"), manifest = lib.resolve("AndroidManifest.xml");
            // An AAR without an R.txt, without a manifest, or with no package attribute in its
            // manifest gets no R class.
            if (!Files.exists(rtxt) || !Files.exists(manifest)) continue;
            Matcher m = pkg.matcher(Files.readString(manifest));
            if (!m.find()) continue;
            Map<String, Set<String>> types = byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] t = line.split(" ", 4);
                // Only the names are taken from the library's R.txt; its values are ignored in
                // favour of the app's.
                if (t.length == 4) types.computeIfAbsent(t[1], k -> new TreeSet<>()).add(t[2]);
            }
        }
        List<File> sources = new ArrayList<>();
        for (var e : byPackage.entrySet()) {
            StringBuilder java = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (var type : e.getValue().entrySet()) {
                java.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String name : type.getValue()) {
                    String v = values.get(type.getKey() + " " + name);
                    // A name missing from the app's R.txt is left out of the library R.
                    if (v == null) continue;
                    String[] kv = v.split(" ", 2);
                    java.append("    public static final ").append(kv[0]).append(' ').append(name).append(" = ")
                            .append(kv[0].equals("int[]") ? "new int[]" + kv[1] : kv[1]).append(";\n");
                }
                java.append("  }\n");
            }
            Path f = srcDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, java.append("}\n").toString());
            sources.add(f.toFile());
        }
        // The generated classes compile straight into the classes folder. getSystemJavaCompiler
        // returns a compiler only when running on a JDK.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            List<String> opts = List.of("-d", classesDir.toString(), "-nowarn", "--release", "17");
            if (!javac.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromFiles(sources)).call())
                throw new IllegalStateException("library R classes did not compile");
        }
    }
}
