// Puts the AndroidX graph of the roots in the property androidx.roots into target/classes, since
// Maven puts no AAR on a class path and cannot resolve the AndroidX POMs itself: they name AARs as
// jars and pin exact version ranges that conflict. As Gradle does, the highest version of each
// artifact wins and is raised to the versions its family publishes in <dependencyManagement>.
// Every AAR also gets an R.java for its package, with one unique id per resource type and name.
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencyCollectionException
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

def roots = project.properties['androidx.roots'].trim().split(/\s+/) as List
def classes = new File(project.build.outputDirectory)
def sources = new File(project.build.directory, 'generated-sources/r')
def stamp = new File(project.build.directory, 'androidx.stamp')
if (stamp.isFile() && stamp.text == roots.join('\n')) {
    log.info('AndroidX classes are up to date')
    return
}

// Left to Maven: the modules name these themselves.
def mavenGroups = ['org.jetbrains.kotlin', 'org.jetbrains.kotlinx', 'org.jetbrains', 'junit']
def system = session.container.lookup(RepositorySystem)
def repoSession = new DefaultRepositorySystemSession(session.repositorySession)
repoSession.dependencyGraphTransformer = null
def repos = project.remoteProjectRepositories

def resolve = { String coords ->
    system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(coords), repos, null)).artifact.file
}
def poms = [:]
def pomOf = { String ga, String v -> poms.computeIfAbsent("$ga:$v".toString()) { resolve("${ga}:pom:$v").text } }

// groupId:artifactId -> highest version seen
def chosen = [:]
def choose = { String ga, String v ->
    if (chosen[ga] == null || new ComparableVersion(v) > new ComparableVersion(chosen[ga])) {
        chosen[ga] = v
        return true
    }
    false
}
def collect = { List<String> coords ->
    def request = new CollectRequest()
    coords.each { request.addDependency(new Dependency(new DefaultArtifact(it), 'compile')) }
    request.repositories = repos
    def root
    try {
        root = system.collectDependencies(repoSession, request).root
    } catch (DependencyCollectionException e) {
        log.warn(e.message)
        root = e.result.root
    }
    def seen = Collections.newSetFromMap(new IdentityHashMap())
    def pending = [root]
    while (pending) {
        def node = pending.pop()
        if (!seen.add(node)) continue
        if (node.artifact != null) choose("${node.artifact.groupId}:${node.artifact.artifactId}", node.artifact.baseVersion)
        pending.addAll(node.children)
    }
}

def changed = true
collect(roots)
while (changed) {
    changed = false
    chosen.clone().each { ga, v ->
        if (ga.split(':')[0] in mavenGroups) return
        def managed = (pomOf(ga, v) =~ /(?s)<dependencyManagement>(.*?)<\/dependencyManagement>/)
        if (!managed) return
        def entries = managed[0][1] =~ /(?s)<groupId>([^<]+)<\/groupId>\s*<artifactId>([^<]+)<\/artifactId>\s*<version>([^<]+)<\/version>/
        entries.each { all, g, a, version ->
            def key = "$g:$a".toString()
            version = version.replaceAll(/[\[\]()]/, '').split(',')[0]
            if (!chosen.containsKey(key) || !(new ComparableVersion(version) > new ComparableVersion(chosen[key]))) return
            try {
                pomOf(key, version)
            } catch (Exception e) {
                return // not served: the family's newest served version stays
            }
            changed = choose(key, version) || changed
        }
    }
    if (changed) collect(chosen.collect { ga, v -> "$ga:$v".toString() })
}

def unzip = { InputStream input ->
    def zip = new ZipInputStream(input)
    for (def entry = zip.nextEntry; entry != null; entry = zip.nextEntry) {
        def name = entry.name
        if (entry.directory || name.endsWith('module-info.class') || name ==~ /META-INF\/[^\/]*\.(MF|SF|RSA|DSA|EC)/) continue
        def file = new File(classes, name)
        file.parentFile.mkdirs()
        file.withOutputStream { it << zip }
    }
}

// package -> resource lines of its R.txt files, by "type name"
def rLines = [:]
chosen.each { ga, version ->
    def (group, artifact) = ga.split(':')
    if (group in mavenGroups) return
    def packaging = (pomOf(ga, version) =~ /<packaging>([^<]+)<\/packaging>/).with { it ? it[0][1] : 'jar' }
    if (packaging == 'pom') return
    def file
    try {
        file = resolve("$ga:${packaging == 'aar' ? 'aar' : 'jar'}:$version")
    } catch (Exception e) {
        log.warn("No classes for $ga:$version: ${e.message}")
        return
    }
    if (!file.name.endsWith('.aar')) {
        file.withInputStream(unzip)
        return
    }
    new ZipFile(file).withCloseable { aar ->
        aar.entries().findAll { it.name == 'classes.jar' || it.name ==~ /libs\/.*\.jar/ }.each { aar.getInputStream(it).withCloseable(unzip) }
        def manifest = aar.getEntry('AndroidManifest.xml')
        def rTxt = aar.getEntry('R.txt')
        if (manifest == null || rTxt == null) return
        def pkg = (aar.getInputStream(manifest).text =~ /package="([^"]+)"/)[0][1]
        def lines = rLines.computeIfAbsent(pkg) { [:] }
        aar.getInputStream(rTxt).text.eachLine { line ->
            def parts = line.split(' ', 4)
            if (parts.length == 4) lines["${parts[1]} ${parts[2]}".toString()] = parts.toList()
        }
    }
}

// The same id for the same type and name in every package, of the form 0x7fTTNNNN.
def typeIds = [:]
def ids = [:]
def idOf = { String type, String name ->
    ids.computeIfAbsent("$type/$name".toString()) {
        def t = typeIds.computeIfAbsent(type) { [typeIds.size() + 1, 0] }
        String.format('0x7f%02x%04x', t[0], ++t[1])
    }
}
rLines.each { pkg, lines ->
    def byType = lines.values().groupBy { it[1] }
    def java = new StringBuilder("package $pkg;\n\npublic final class R {\n")
    byType.each { type, entries ->
        java << "    public static final class $type {\n"
        entries.each { kind, t, name, value ->
            if (kind == 'int[]') java << "        public static int[] $name = $value;\n"
            else java << "        public static final int $name = ${type == 'styleable' ? value : idOf(type, name)};\n"
        }
        java << '    }\n'
    }
    java << '}\n'
    def out = new File(sources, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = java.toString()
}
stamp.text = roots.join('\n')
log.info("Unpacked ${chosen.size()} artifacts and wrote ${rLines.size()} R classes")
