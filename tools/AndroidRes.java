// Build step (JDK single-file program, run by exec-maven-plugin): puts the AAR libraries' classes on the
// class path, fixes their resources for Debian's aapt, merges the manifests, runs aapt to make R and the
// resource apk, and writes Robolectric's test_config.properties. Arguments are key=value pairs.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidRes {
    /**
     * Looked up with getAttributeNS in mergeInto, which only works because parse builds
     * namespace-aware documents.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Filled once by main from the key=value arguments and read by every later step; a key that
     * was never passed gives null, and Paths.get then throws before any work is done.
     */
    static Map<String, String> arg = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            // Splits at the first '=', so "a=b=c" stores key "a" with value "b=c"; an argument
            // with no '=' makes substring(0, -1) throw.
            int i = a.indexOf('=');
            arg.put(a.substring(0, i), a.substring(i + 1));
        }
        List<Path> aarFiles = list(Paths.get(arg.get("aarFiles")), ".aar");
        Path aars = Paths.get(arg.get("aars"));
        Path classesOut = Paths.get(arg.get("classesOut"));
        // Test mode only extracts the AARs' classes into classesOut and stops before resource
        // fixing, aapt, the stamp and the test config.
        if ("test".equals(arg.get("mode"))) {
            for (Path aar : aarFiles) unpackAar(aar, aars, classesOut);
            return;
        }
        Path fixedRes = Paths.get(arg.get("fixedRes"));
        Path res = Paths.get(arg.get("res"));
        Path manifest = Paths.get(arg.get("manifest"));
        Path assets = Paths.get(arg.get("assets"));
        Path platform = Paths.get(arg.get("platform"));
        Path gen = Paths.get(arg.get("gen"));
        Path apk = Paths.get(arg.get("apk"));
        Path testConfig = Paths.get(arg.get("testConfig"));
        Path stamp = apk.resolveSibling("android-res.stamp");

        // The fingerprint covers every AAR, every file under res and assets, the app manifest, the
        // platform jar and the program's own file, so changing any of them, including this tool,
        // forces a full rebuild.
        List<Path> inputs = new ArrayList<>(aarFiles);
        for (Path p : new Path[] {res, assets}) if (Files.isDirectory(p)) inputs.addAll(list(p, ""));
        inputs.add(manifest);
        inputs.add(platform);
        inputs.add(Paths.get(arg.get("self")));
        String print = fingerprint(inputs);
        // Skipping needs both a matching stamp and the outputs still on disk, so a deleted apk,
        // gen folder or extracted androidx classes triggers a rebuild even when the inputs are
        // unchanged; the test config is still rewritten because it lives in its own output folder.
        if (Files.exists(stamp) && Files.readString(stamp).equals(print) && Files.exists(apk)
                && Files.isDirectory(gen) && Files.exists(classesOut.resolve("androidx"))) {
            System.out.println("AndroidRes: up to date");
            writeTestConfig(testConfig, apk, manifest);
            return;
        }
        // Stale unpacked AARs, fixed resources and generated sources are removed so nothing from a
        // dropped library survives; classesOut is kept and its files are overwritten instead.
        deleteTree(aars);
        deleteTree(fixedRes);
        deleteTree(gen);
        List<Path> libRes = new ArrayList<>();
        List<Path> libManifests = new ArrayList<>();
        Set<String> libPackages = new TreeSet<>();
        for (Path aar : aarFiles) {
            Path dir = unpackAar(aar, aars, classesOut);
            Path m = dir.resolve("AndroidManifest.xml");
            if (Files.exists(m)) {
                libManifests.add(m);
                // getAttribute gives an empty string when package is missing, so a manifest
                // without one adds no library R class.
                String pkg = parse(m).getDocumentElement().getAttribute("package");
                if (!pkg.isEmpty()) libPackages.add(pkg);
            }
            Path r = dir.resolve("res");
            // A res folder with no regular files is left out, so aapt gets no empty -S folder.
            if (Files.isDirectory(r) && !list(r, "").isEmpty()) {
                Path out = fixedRes.resolve(dir.getFileName());
                fixRes(r, out);
                libRes.add(out);
            }
        }
        Document app = parse(manifest);
        String appPkg = app.getDocumentElement().getAttribute("package");
        Path merged = apk.resolveSibling("AndroidManifest.xml");
        mergeManifests(app, libManifests, appPkg, merged);
        // The app's own package is removed so no library R is generated over the real R that aapt
        // writes.
        libPackages.remove(appPkg);

        Files.createDirectories(gen);
        // -m puts R.java under package folders in gen, and --auto-add-overlay lets each later -S
        // folder add resources that the earlier ones lack instead of only overriding existing
        // ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.toString(), "-I", platform.toString(), "-J", gen.toString(), "-F", apk.toString()));
        if (Files.isDirectory(res)) cmd.addAll(List.of("-S", res.toString()));
        for (Path r : libRes) cmd.addAll(List.of("-S", r.toString()));
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        Files.writeString(apk.resolveSibling("aapt-command.txt"), String.join(" ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The merged output is read to the end before waitFor, so aapt cannot stall on a full pipe
        // while this thread waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        for (String line : out.split("\n"))
            if (!line.contains("nothing matches overlay file") && !line.isBlank()) System.out.println("aapt: " + line);
        if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc);

        Path rJava = gen.resolve(appPkg.replace('.', '/')).resolve("R.java");
        // Drops final from the nested classes so the library R classes below can extend them, e.g.
        // "public static final class string" becomes "public static class string".
        String r = Files.readString(rJava).replace("public static final class ", "public static class ");
        Files.writeString(rJava, r);
        Matcher nested = Pattern.compile("public static class (\\w+)").matcher(r);
        List<String> kinds = new ArrayList<>();
        while (nested.find()) kinds.add(nested.group(1));
        // Each library package gets an R whose nested classes extend the app's, so code compiled
        // against com.lib.R.string.x resolves to the static field inherited from the app's
        // R.string.
        for (String pkg : libPackages) {
            StringBuilder sb = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
            for (String k : kinds)
                sb.append("  public static final class ").append(k).append(" extends ").append(appPkg)
                        .append(".R.").append(k).append(" {}\n");
            sb.append("}\n");
            Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.toString());
        }
        writeTestConfig(testConfig, apk, manifest);
        // The stamp is written last, so a run that throws earlier never records the new
        // fingerprint and the next run rebuilds.
        Files.writeString(stamp, print);
        System.out.println("AndroidRes: " + aarFiles.size() + " AARs, " + libPackages.size() + " library R classes");
    }

    static void writeTestConfig(Path testConfig, Path apk, Path manifest) throws Exception {
        // Written at this fixed path under testConfig so Robolectric can find it as a class path
        // resource; the merged manifest path is the apk's sibling, the same file main writes.
        Path f = testConfig.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(f.getParent());
        String pkg = parse(manifest).getDocumentElement().getAttribute("package");
        Files.writeString(f, "android_merged_manifest=" + apk.resolveSibling("AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + apk.toAbsolutePath() + "\nandroid_custom_package=" + pkg + "\n");
    }

    static Path unpackAar(Path aar, Path aars, Path classesOut) throws IOException {
        // Each AAR unpacks into its own folder named after the file, e.g. foo.aar goes to
        // aars/foo.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = aars.resolve(name);
        unzip(aar, dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) jars.addAll(list(dir.resolve("libs"), ".jar"));
        // classes.jar and every jar under libs are extracted into the one classesOut tree, so a
        // class that appears in several jars ends up as the copy from the last jar extracted.
        for (Path j : jars) unzipClasses(j, classesOut);
        return dir;
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path f = to.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside the target folder, such as "../x",
                // are skipped.
                if (!f.startsWith(to)) continue;
                if (e.isDirectory()) { Files.createDirectories(f); continue; }
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // META-INF entries are skipped, so the jars' manifests and signature files do not
                // overwrite each other in the shared folder.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path f = to.resolve(e.getName()).normalize();
                if (!f.startsWith(to)) continue;
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies a library's res folder, rewriting the aapt2-only syntax that aapt v1 rejects. */
    static void fixRes(Path from, Path to) throws Exception {
        // First pass: macros from every values* folder go into one map, and a name defined twice
        // keeps the value from the file that comes last in sorted order.
        Map<String, String> macros = new HashMap<>();
        for (Path f : list(from, ".xml")) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : list(from, "")) {
            Path out = to.resolve(from.relativize(f).toString());
            Files.createDirectories(out.getParent());
            if (!f.toString().endsWith(".xml")) { Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING); continue; }
            String s = Files.readString(f);
            Matcher mm = Pattern.compile("@macro/([\\w.]+)").matcher(s);
            StringBuilder sb = new StringBuilder();
            while (mm.find()) mm.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(mm.group(1), mm.group())));
            mm.appendTail(sb);
            s = sb.toString();
            // In values files, macro definitions are removed, <id name="a"/> becomes <item
            // type="id" name="a"/>, format is dropped from android: attrs in either attribute
            // order, and <dimen name="w">50%</dimen> becomes a fraction item.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                s = s.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            } else {
                // In layouts and other XML, "@id/a" becomes "@+id/a", so the id is declared where
                // it is first used rather than needing a prior definition.
                s = s.replaceAll("\"@id/", "\"@+id/");
            }
            Files.writeString(out, s);
        }
    }

    static void mergeManifests(Document app, List<Path> libs, String pkg, Path out) throws Exception {
        Element root = app.getDocumentElement();
        Element application = first(root, "application");
        for (Path lib : libs) {
            Element l = parse(lib).getDocumentElement();
            for (Element e : children(l)) {
                // Library permissions go at the manifest root, inserted before the app's
                // application element; children of a library application element are merged into
                // the app's application.
                if (e.getTagName().equals("uses-permission") || e.getTagName().equals("permission"))
                    mergeInto(root, e, application);
                else if (e.getTagName().equals("application"))
                    for (Element c : children(e)) mergeInto(application, c, null);
            }
        }
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(app), new StreamResult(w));
        Files.createDirectories(out.getParent());
        // The ${applicationId} placeholder is replaced with the app package anywhere in the
        // serialized text, attributes included.
        Files.writeString(out, w.toString().replace("${applicationId}", pkg));
    }

    /** Adds e under parent; an element of the same tag and android:name is merged with it instead. */
    static void mergeInto(Element parent, Element e, Node before) {
        // An element with no android:name never matches and is always appended as a copy; on a
        // match, only e's child elements are merged into the existing element, and e's own
        // attributes are not copied.
        String name = e.getAttributeNS(ANDROID_NS, "name");
        for (Element c : children(parent)) {
            if (c.getTagName().equals(e.getTagName()) && !name.isEmpty()
                    && name.equals(c.getAttributeNS(ANDROID_NS, "name"))) {
                for (Element sub : children(e)) mergeInto(c, sub, null);
                return;
            }
        }
        // importNode makes a deep copy owned by the app's document, since a node from a library
        // document cannot be inserted there directly.
        Node copy = parent.getOwnerDocument().importNode(e, true);
        if (before != null) parent.insertBefore(copy, before); else parent.appendChild(copy);
    }

    static Element first(Element e, String tag) {
        for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    /**
     * Only Element nodes are returned, so whitespace text and comments are skipped, and the list
     * is a snapshot that stays valid while the caller inserts children.
     */
    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) out.add((Element) n);
        return out;
    }

    static Document parse(Path p) throws Exception {
        var f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(p.toFile());
    }

    /**
     * A missing folder gives an empty list; the sorted order keeps the fingerprint and the
     * extraction and merge order the same from run to run, and the suffix "" matches every file.
     */
    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(suffix)).sorted()
                    .collect(Collectors.toList());
        }
    }

    static String fingerprint(List<Path> files) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Path f : files) {
            // Each path is hashed before its contents, so renaming a file changes the fingerprint,
            // and a missing file contributes only its path.
            md.update(f.toString().getBytes(StandardCharsets.UTF_8));
            if (Files.exists(f)) md.update(Files.readAllBytes(f));
        }
        return HexFormat.of().formatHex(md.digest());
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order sorts a folder's contents before the folder itself, so each folder is
            // already empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
