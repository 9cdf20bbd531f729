/*
 * Prepares library code and resources for the Android build from the AAR files in the build
 * directory. main installs aapt if needed and empties aar-res. Each main AAR is then passed
 * through jetify, which returns either the original file or a cached, rewritten copy, and unpack
 * puts its classes and filtered, patched res files in place and reads its manifest package. Test
 * AARs only contribute classes. Finally one aapt run combines the project's res with every library
 * res dir and generates R classes for each library package.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by pom.xml in generate-sources (maven-antrun-plugin):
 * unpacks the AARs that maven-dependency-plugin copied to target/aars, rewrites the old
 * support-library ones to AndroidX with jetifier, puts their classes into target/classes
 * (test AARs into target/test-classes), their res into target/aar-res, and runs Debian's aapt
 * to make R and target/resources.ap_. Installs aapt and framework-res when they are missing.
 *
 * Arguments: project dir, build dir.
 */
public class AarTool {
    /**
     * Framework resources given to aapt with -I; installTools checks that this file exists.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** AARs built on the old support libraries (file names start with the group id) */
    static final String[] JETIFY = {"com.sothree.", "com.afollestad.", "me.zhanghai.", "com.code-troopers."};
    /**
     * Takes the first package attribute in the manifest text; the XML is not parsed.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches a single qualifier such as "-v31" and captures its API level.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");

    public static void main(String[] args) throws Exception {
        File project = new File(args[0]);
        File build = new File(args[1]);
        installTools();
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        File resRoot = new File(build, "aar-res");
        // Emptied on each run so res from AARs that are no longer dependencies doesn't linger.
        deleteTree(resRoot);
        for (File aar : list(new File(build, "aars/main"))) {
            File source = jetify(aar, new File(build, "aars/jetified"));
            String name = aar.getName().replaceAll("\\.aar$", "");
            File res = new File(resRoot, name);
            String pkg = unpack(source, new File(build, "classes"), res);
            // Only AARs that produced res files add their package, so aapt builds R classes just
            // for libraries that have resources.
            if (res.isDirectory()) {
                resDirs.add(res.getPath());
                packages.add(pkg);
            }
        }
        for (File aar : list(new File(build, "aars/test")))
            unpack(aar, new File(build, "test-classes"), null);
        aapt(project, build, resDirs, packages);
    }

    static List<File> list(File dir) {
        List<File> files = new ArrayList<>();
        File[] all = dir.listFiles((d, n) -> n.endsWith(".aar"));
        if (all != null)
            Collections.addAll(files, all);
        // Sorting fixes the unpack order; later AARs overwrite earlier ones' same-named classes
        // and res files.
        Collections.sort(files);
        return files;
    }

    static void installTools() throws Exception {
        // Skips apt-get only when the framework file is present and aapt is on the PATH; either
        // one missing triggers the install.
        if (new File(FRAMEWORK).exists() && run(List.of("sh", "-c", "command -v aapt"), null) == 0)
            return;
        System.out.println("installing aapt and android-framework-res");
        if (run(List.of("sh", "-c", "apt-get update -qq && apt-get install -y -qq aapt android-framework-res"), null) != 0)
            throw new IllegalStateException("apt-get install aapt android-framework-res failed");
    }

    static File jetify(File aar, File outDir) {
        boolean old = false;
        for (String prefix : JETIFY)
            old |= aar.getName().startsWith(prefix);
        if (!old)
            return aar;
        File out = new File(outDir, aar.getName());
        // Reuses the converted file unless the source AAR is newer, so unchanged libraries are not
        // rewritten on each build.
        if (out.exists() && out.lastModified() >= aar.lastModified())
            return out;
        outDir.mkdirs();
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null);
        processor.transform2(Set.of(new FileMapping(aar, out)), true, false);
        return out;
    }

    /** Unpacks classes.jar and libs/*.jar into classesDir and res/ into resDir; returns the AAR's package. */
    static String unpack(File aar, File classesDir, File resDir) throws IOException {
        String pkg = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar.toPath()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory())
                    continue;
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    // The nested jar is read straight from the current entry of the outer stream;
                    // NonClosing ensures that closing the inner stream can never close the AAR's
                    // stream.
                    unpackJar(new ZipInputStream(new NonClosing(zip)), classesDir);
                } else if (name.equals("AndroidManifest.xml")) {
                    Matcher m = PACKAGE.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find())
                        pkg = m.group(1);
                } else if (resDir != null && name.startsWith("res/")) {
                    String[] parts = name.split("/");
                    // Only direct files of res/<dir>/ are kept, so deeper or unusual paths are
                    // skipped.
                    if (parts.length != 3 || !keepDir(parts[1]))
                        continue;
                    byte[] data = zip.readAllBytes();
                    if (name.endsWith(".xml"))
                        data = patch(parts[1], new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    write(new File(resDir, parts[1] + "/" + parts[2]), data);
                }
            }
        }
        // Null when the AAR has no manifest or no package attribute.
        return pkg;
    }

    /** aapt1 (API 29 framework-res) does not know resource dirs for API 30 and later */
    static boolean keepDir(String dir) {
        // Example: "values-v31" splits into "values" and "v31"; "-v31" matches with 31 ≥ 30, so
        // the dir is dropped, while "drawable-v21" is kept.
        for (String q : dir.split("-")) {
            Matcher m = VERSION_QUALIFIER.matcher("-" + q);
            if (m.matches() && Integer.parseInt(m.group(1)) >= 30)
                return false;
        }
        return true;
    }

    /** what aapt1 rejects in newer library res */
    static String patch(String dir, String xml) {
        if (dir.startsWith("values")) {
            // Example: <id name="x"/> becomes <item type="id" name="x"/>.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // Removes the format of redeclared android: attrs; the second pattern handles the same
            // case with the attributes in the other order.
            xml = xml.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
            xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
        } else if (dir.startsWith("layout")) {
            // Turns id references into declarations so that ids defined elsewhere still get an R
            // entry.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    static void unpackJar(ZipInputStream jar, File classesDir) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            // Manifests, signatures and module descriptors are skipped so they don't end up in the
            // shared classes dir.
            if (e.isDirectory() || name.startsWith("META-INF/") || name.endsWith("module-info.class"))
                continue;
            byte[] data = jar.readAllBytes();
            // classes built for a newer Java than 17 (flexible-adapter): relabel, they use nothing newer
            if (name.endsWith(".class") && data.length > 8 && (((data[6] & 0xff) << 8) | (data[7] & 0xff)) > 61) {
                data[6] = 0;
                data[7] = 61;
            }
            write(new File(classesDir, name), data);
        }
    }

    static void aapt(File project, File build, List<String> resDirs, Set<String> packages) throws Exception {
        File gen = new File(build, "generated-sources/r");
        gen.mkdirs();
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", new File(project, "src/main/AndroidManifest.xml").getPath(),
                "-I", FRAMEWORK, "-J", gen.getPath(), "-F", new File(build, "resources.ap_").getPath(),
                "-S", new File(project, "src/main/res").getPath()));
        File assets = new File(project, "src/main/assets");
        if (assets.isDirectory())
            Collections.addAll(cmd, "-A", assets.getPath());
        for (String dir : resDirs)
            Collections.addAll(cmd, "-S", dir);
        // The app's own package gets its R from the manifest, so it is left out of the extra
        // packages.
        packages.remove("ru.lanmezo.app");
        // aapt expects the packages joined with colons.
        Collections.addAll(cmd, "--extra-packages", String.join(":", packages));
        if (run(cmd, null) != 0)
            throw new IllegalStateException("aapt failed");
    }

    static int run(List<String> cmd, File dir) throws Exception {
        // With a null dir the process runs in the current working directory; its output goes to
        // this process's console, and the call blocks until it exits.
        return new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor();
    }

    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    static void deleteTree(File f) throws IOException {
        if (!f.exists())
            return;
        try (var walk = Files.walk(f.toPath())) {
            // Reverse path order puts children before their parents, so each directory is empty by
            // the time it is deleted.
            walk.sorted(Collections.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** lets a nested jar be read from the AAR's stream without closing it */
    static class NonClosing extends java.io.FilterInputStream {
        NonClosing(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }
}
