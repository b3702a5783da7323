// Run by gmavenplus in generate-sources (see README "Build"):
// 1. unpacks every AAR and puts its classes.jar on the class paths (BUILD.md Problem 2);
// 2. links src/main/res and every AAR's res with aapt 1 into target/res.apk, generating the library R classes
//    (BUILD.md Problem 3), and fails when the checked-in R.java differs from what aapt assigns;
// 3. adds the stand-in source roots (stubs/maplibre, stubs/arcore: main; stubs/server: test).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.*

def base = project.basedir, target = new File(project.build.directory)
def gen = new File(target, 'generated-sources/r'), res = new File(base, 'src/main/res')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def framework = '/usr/share/android-framework-res/framework-res.apk'

['stubs/maplibre', 'stubs/arcore'].each { if (new File(base, it).isDirectory()) project.addCompileSourceRoot(new File(base, it).path) }
if (new File(base, 'stubs/server').isDirectory()) project.addTestCompileSourceRoot(new File(base, 'stubs/server').path)

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'
def libs = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    def dir = new File(target, "aar/${a.groupId}_${a.artifactId}-${a.version}")
    def jar = new File(dir, 'classes.jar'), done = new File(dir, '.done')
    if (!done.exists()) {
        dir.deleteDir()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().findAll { !it.directory && (it.name ==~ /classes\.jar|R\.txt|AndroidManifest\.xml|res\/.*|libs\/.*\.jar/) }.each { e ->
                def f = new File(dir, e.name)
                f.parentFile.mkdirs()
                z.getInputStream(e).withCloseable { f.bytes = it.bytes }
            }
        }
        // classes.jar plus libs/*.jar (emoji2 has one) in one jar
        def parts = ([jar] + ((new File(dir, 'libs').listFiles() ?: []) as List)).findAll { it.exists() }
        def seen = [] as Set, tmp = new File(dir, 'merged.jar')
        new ZipOutputStream(tmp.newOutputStream()).withCloseable { out ->
            out.putNextEntry(new ZipEntry('META-INF/')); seen << 'META-INF/'
            parts.each { p -> new ZipFile(p).withCloseable { z -> z.entries().each { e ->
                if (seen.add(e.name)) { out.putNextEntry(new ZipEntry(e.name)); z.getInputStream(e).withCloseable { out << it } }
            } } }
        }
        jar.delete(); tmp.renameTo(jar)
        // aapt 1 knows neither aapt 2's <id name=".."/> nor android:lStar (API 31; Debian's framework-res is API 29)
        if (new File(dir, 'res').isDirectory()) new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def t = f.getText('UTF-8')
                def u = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>').replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '')
                if (u != t) f.setText(u, 'UTF-8')
            }
        }
        done.text = ''
    }
    a.file = jar
    a.artifactHandler = handler
    libs << dir
}

def run = { List cmd ->
    def p = cmd.collect { it.toString() }.execute()
    def out = new StringBuilder()
    p.consumeProcessOutput(out, out)
    if (p.waitFor() != 0) throw new IllegalStateException("failed: ${cmd.join(' ')}\n$out")
}
// R fields as "class.name" -> value, from aapt's R.java or the checked-in one
def fields = { File f ->
    def m = [:], cls = null
    f.eachLine { l ->
        def c = l =~ /class (\w+)/
        if (c) cls = c[0][1]
        def d = l =~ /\bint (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);/
        if (d) m["$cls.${d[0][1]}".toString()] = Long.decode(d[0][2])
    }
    m
}
def inputs = [manifest, new File(base, 'pom.xml'), new File(base, 'src/main/java/md/scanopolis/app/R.java')] + res.listFiles().collectMany { [it] + (it.listFiles() as List) }
def apk = new File(target, 'res.apk')
if (!apk.exists() || inputs.any { it.lastModified() > apk.lastModified() }) {
    def withRes = libs.findAll { new File(it, 'res').isDirectory() }
    def pkgs = libs.findAll { new File(it, 'R.txt').size() > 0 }
            .collect { (new File(it, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1] }.unique()
    gen.deleteDir(); gen.mkdirs()
    run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', framework, '-F', apk, '-J', gen, '-S', res] +
            withRes.collectMany { ['-S', new File(it, 'res')] } + ['--extra-packages', pkgs.join(':')])
    // the checked-in R.java must name exactly the app's resources, with the ids aapt gave them
    def own = new File(target, 'r-app')
    own.deleteDir(); own.mkdirs()
    run(['aapt', 'package', '-m', '-M', manifest, '-I', framework, '-J', own, '-S', res])
    def pkgDir = 'md/scanopolis/app/R.java'
    def linked = fields(new File(gen, pkgDir)), names = fields(new File(own, pkgDir)).keySet()
    def checked = fields(new File(base, 'src/main/java/' + pkgDir))
    def diff = (names + checked.keySet()).findAll { !names.contains(it) || checked[it] != linked[it] }
            .collect { "$it: R.java ${checked[it] == null ? '-' : String.format('0x%08x', checked[it])}, aapt ${linked[it] == null ? '-' : String.format('0x%08x', linked[it])}" }
    if (diff) {
        apk.delete()
        throw new IllegalStateException("src/main/java/$pkgDir differs from the resources (pin ids in res/values/public.xml):\n  " + diff.join('\n  '))
    }
    new File(gen, pkgDir).delete()
}
project.addCompileSourceRoot(gen.path)
