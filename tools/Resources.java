/*
 * Build helper, run by pom.xml at generate-sources with the data binding tools on its classpath
 * (java tools/Resources.java <project dir>). It does the Android build's resource steps:
 * unpacks the AARs that Maven copied to target/aar and target/aar-test (their classes into
 * target/classes and target/test-classes), mends the three things in their res that aapt v1
 * rejects, strips the data binding layouts and writes the binding classes with the real data
 * binding tools, runs aapt for R and target/resources.ap_, and points Robolectric at them.
 */
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.DataBindingBuilder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * main does every step in a fixed order, since each reads files the one before wrote: unpack AARs,
 * mend their res, data binding, aapt, then the Robolectric config.
 */
public class Resources {
    static final String PACKAGE = "mods.sw.ord";

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory; all outputs go under its target folder.
        File base = new File(args[0]), t = new File(base, "target"), db = new File(t, "databinding");
        File res = new File(t, "res"), info = new File(db, "layout-info"), classLog = new File(db, "class-log");
        File deps = new File(db, "deps"), r = new File(t, "generated-sources/r");
        for (File dir : List.of(info, classLog, deps, r, new File(db, "aar-out"))) dir.mkdirs();

        // target/res, holding the app's processed layouts, is the first -S, and aapt v1 lets the
        // leftmost folder win, so the app's resources beat same-named ones from AARs appended
        // later.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base + "/src/main/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-A", base + "/src/main/assets", "-J", r.getPath(), "-F", t + "/resources.ap_", "-S", res.getPath()));
        // Manifest packages of the runtime AARs; aapt also writes an R class into each through
        // --extra-packages.
        List<String> packages = new ArrayList<>();
        List<File> classLogs = new ArrayList<>();
        // aar holds runtime libraries and aar-test test-only ones; test AARs only contribute
        // classes.
        for (String kind : List.of("aar", "aar-test")) {
            File[] aars = new File(t, kind).listFiles((d, name) -> name.endsWith(".aar"));
            // listFiles gives null for a missing folder, which counts as no AARs.
            for (File aar : aars == null ? new File[0] : aars) {
                File dir = new File(aar.getPath().replaceAll("\\.aar$", ""));
                unzip(aar, dir);
                File classes = new File(t, kind.equals("aar") ? "classes" : "test-classes");
                for (File jar : jars(dir)) unzip(jar, classes);
                if (!kind.equals("aar")) continue;
                String manifest = Files.readString(new File(dir, "AndroidManifest.xml").toPath());
                // Takes the first package attribute in the manifest; an AAR without one adds no
                // extra R package.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) packages.add(m.group(1));
                if (new File(dir, "res").isDirectory()) {
                    // Edits the AAR's res in place before aapt reads it.
                    mendForAapt(new File(dir, "res").toPath());
                    aapt.addAll(List.of("-S", dir + "/res"));
                }
                File artifacts = new File(dir, "data-binding");
                // Copied flat into deps, where a later file of the same name replaces an earlier
                // one.
                for (File f : artifacts.isDirectory() ? artifacts.listFiles() : new File[0]) {
                    Files.copy(f.toPath(), new File(deps, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                File log = new File(dir, "data-binding-base-class-log");
                // Class logs of the libraries, handed to the binder with the layout info.
                if (log.isDirectory()) classLogs.add(log);
            }
        }

        // Data binding: layouts without <layout>/<data> into target/res, layout info, binding classes.
        DataBindingBuilder.GradleFileWriter writer =
            new DataBindingBuilder.GradleFileWriter(t + "/generated-sources/databinding");
        LayoutXmlProcessor processor = new LayoutXmlProcessor(PACKAGE, writer, file -> file, true);
        // Reads src/main/res and writes its layouts, with the data binding markup removed, into
        // target/res for aapt.
        processor.processResources(
            new LayoutXmlProcessor.ResourceInput(false, new File(base, "src/main/res"), res), true, true);
        // The binder below reads these info files, so they must be written first.
        processor.writeLayoutInfoFiles(info);
        List<File> infoFiles = Arrays.asList(info.listFiles());
        new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args(infoFiles, List.of(), info, classLogs,
            classLog, db, PACKAGE, false, null, true, true, true)), (type, name) -> PACKAGE)
            .generateAll(writer);
        // The data binding processor in javac runs only where a class carries @BindingBuildInfo.
        Files.writeString(new File(t, "generated-sources/databinding/" + PACKAGE.replace('.', '/')
            + "/DataBindingInfo.java").toPath(), "package " + PACKAGE
            + ";\n@androidx.databinding.BindingBuildInfo\npublic class DataBindingInfo {}\n");

        aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
        // aapt's output shares this console; a nonzero exit stops the build.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) throw new Exception("aapt failed");

        // Robolectric looks for this file on the test classpath to find the resource APK, manifest
        // and package.
        File config = new File(t, "test-classes/com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "android_resource_apk=" + t + "/resources.ap_\n"
            + "android_merged_manifest=" + base + "/src/main/AndroidManifest.xml\n"
            + "android_custom_package=" + PACKAGE + "\n");
    }

    static List<File> jars(File aar) {
        List<File> jars = new ArrayList<>(List.of(new File(aar, "classes.jar")));
        File[] libs = new File(aar, "libs").listFiles((d, name) -> name.endsWith(".jar"));
        if (libs != null) jars.addAll(Arrays.asList(libs));
        jars.removeIf(jar -> !jar.isFile());
        return jars;
    }

    static void unzip(File zip, File to) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                // Entry names resolve under to and are normalized, folding . and .. segments.
                Path out = to.toPath().resolve(e.getName()).normalize();
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent folders are made for files whose directory has no entry of its own.
                    Files.createDirectories(out.getParent());
                    Files.copy(z.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // aapt v1 rejects <id name=".."/>, a format on an android: attr, and forward @id/ references.
    static void mendForAapt(Path res) throws Exception {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                // E.g. <id name="x"/> becomes <item type="id" name="x"/>, and <attr format="enum"
                // name="android:gravity"> loses its format; the second rule only matches when
                // format comes before name.
                String xml = Files.readString(p), mended = xml
                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                // Only in layout folders, including qualified ones such as layout-v21, "@id/x"
                // becomes "@+id/x", which declares the id where it is referenced.
                if (p.getParent().getFileName().toString().startsWith("layout")) {
                    mended = mended.replace("\"@id/", "\"@+id/");
                }
                // Writes only files that changed.
                if (!mended.equals(xml)) Files.writeString(p, mended);
            }
        }
    }
}
