// Android build step for Maven (run by gmavenplus at generate-sources, before kapt and kotlinc).
// 1. Unpacks each AAR dependency, points the artifact at its classes.jar (and adds its libs/*.jar),
//    so kapt, kotlinc, javac and surefire all see the AAR classes in this same run.
// 2. Runs Debian's aapt once over the manifest, the assets and every library's res/: R classes for
//    the app and each library package, and target/resources.ap_, the resource table Robolectric loads.
// 3. Writes Robolectric's com/android/tools/test_config.properties onto the test class path.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def frameworkRes = "/usr/share/android-framework-res/framework-res.apk"

def jarHandler = new DefaultArtifactHandler("jar")
jarHandler.addedToClasspath = true
jarHandler.language = "java"

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
        }
    }
}

def libs = []       // [package, res dir, test only]
def extras = []
project.artifacts.findAll { it.type == "aar" }.each { a ->
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, "AndroidManifest.xml").exists()) unzip(a.file, dir)
    def classes = new File(dir, "classes.jar")
    if (!classes.exists()) new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, "libs").listFiles()?.findAll { it.name.endsWith(".jar") }?.each { j ->
        def x = new DefaultArtifact(a.groupId, a.artifactId + "-" + j.name - ".jar", a.version, a.scope, "jar", null, jarHandler)
        x.file = j
        extras << x
    }
    def pkg = (new File(dir, "AndroidManifest.xml").text =~ /package="([^"]+)"/)[0][1]
    def res = new File(dir, "res")
    if (!res.isDirectory()) return
    // aapt 1 (API 29) reads neither <id name=".."/> nor the framework attribute android:lStar.
    def fixed = new File(target, "aar-res/${dir.name}")
    fixed.deleteDir()
    res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def out = new File(fixed, res.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        if (f.name.endsWith(".xml")) {
            out.text = f.getText("UTF-8")
                .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr name="android:lStar"\s*\/>/, "")
                .replaceAll(/\s+android:lStar="[^"]*"/, "")
        } else {
            out.bytes = f.bytes
        }
    }
    if (fixed.isDirectory()) libs << [pkg, fixed, a.scope == "test"]
}
project.artifacts.addAll(extras)

def gen = new File(target, "generated-sources/r")
def genTest = new File(target, "generated-test-sources/r")
[gen, genTest].each { it.deleteDir(); it.mkdirs() }
def cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", new File(base, "src/main/AndroidManifest.xml").path, "-I", frameworkRes,
           "-J", gen.path, "-F", new File(target, "resources.ap_").path,
           "--extra-packages", libs.collect { it[0] }.unique().join(":"),
           "-A", new File(base, "src/main/assets").path]
libs.each { cmd += ["-S", it[1].path] }
def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def log = p.inputStream.text
if (p.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + log)

// R classes of test-only libraries belong to the test sources.
def mainPkgs = libs.findAll { !it[2] }.collect { it[0] } as Set
libs.findAll { it[2] && !(it[0] in mainPkgs) }.each { l ->
    def rel = l[0].replace('.', '/') + "/R.java"
    def dest = new File(genTest, rel)
    dest.parentFile.mkdirs()
    new File(gen, rel).renameTo(dest)
}
// androidx.core reads ColorStateListItem_android_lStar; with the attribute dropped it is lStar's.
def coreR = new File(gen, "androidx/core/R.java")
coreR.text = coreR.text.replace("public static final class styleable {",
    "public static final class styleable {\n        public static final int ColorStateListItem_android_lStar = androidx.core.R.styleable.ColorStateListItem_lStar;")

project.addCompileSourceRoot(gen.path)
project.addTestCompileSourceRoot(genTest.path)

def config = new File(target, "test-classes/com/android/tools/test_config.properties")
config.parentFile.mkdirs()
config.text = "android_resource_apk=${new File(target, 'resources.ap_').path}\n" +
    "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
    "android_custom_package=com.galvavex.eczadolabi\n"
