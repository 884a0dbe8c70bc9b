/*
 * Checks the plugin end to end on fresh copies of the sample app. Each test evaluates a copy in a
 * temporary folder, builds a variant through Example and reads the emitted classes with ASM's tree
 * API. Calls are compared as owner.name plus descriptor, the same form as the constants above, so
 * a redirected call appears under the hook class with its receiver added as first parameter.
 */
package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.gradle.AppExtension
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.jar.JarFile
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode

private const val OPEN = "java/net/URL.openConnection()Ljava/net/URLConnection;"
private const val CLICK = "android/widget/Button.setOnClickListener(Landroid/view/View\$OnClickListener;)V"
private const val LOAD = "android/webkit/WebView.loadUrl(Ljava/lang/String;)V"
private const val HOOKS = "com/ca/integration/CaMDOHooks."

class CADxAPMPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** A copy of example/app with [files] added, evaluated. */
    private fun app(vararg files: Pair<String, String>): Project {
        val dir = tmp.newFolder()
        // These paths are relative to the working directory, so the tests must run from the folder
        // that holds example/app.
        File("example/app/build.gradle").copyTo(File(dir, "build.gradle"))
        File("example/app/src").copyRecursively(File(dir, "src"))
        // Extra files are written after the copy, so they can replace sample files or seed files
        // that the plugin would otherwise create.
        files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text) }
        return Example.project(dir)
    }

    /**
     * Gradle wraps evaluation failures, so the message is read from the innermost cause.
     */
    private fun rootMessage(e: Throwable) = generateSequence(e) { it.cause }.last().message!!

    /** Bytes of each class in a folder's class files and jars. */
    private fun classes(root: File) = root.walk().filter { it.isFile }.flatMap { f ->
        if (f.extension != "jar") sequenceOf(f.readBytes())
        else JarFile(f).use { jar -> jar.entries().toList().filter { it.name.endsWith(".class") }.map { jar.getInputStream(it).readBytes() } }.asSequence()
    }.toList()

    /** Each method call of the classes, as owner.name desc. */
    private fun calls(classes: List<ByteArray>) = classes.flatMap { bytes ->
        ClassNode().also { ClassReader(bytes).accept(it, 0) }.methods.flatMap { it.instructions.filterIsInstance<MethodInsnNode>() }
    }.map { "${it.owner}.${it.name}${it.desc}" }

    /** A jar of the app's classes, compiled by a first build. */
    private fun jarOf(project: Project, variant: String) = File(tmp.root, "lib.jar").also { jar ->
        Example.build(project, variant)
        val classes = File(project.buildDir, "intermediates/javac/$variant/0")
        // cfM writes a jar without a manifest, holding the classes that Example.build compiled
        // into that folder.
        ProcessBuilder("jar", "cfM", "$jar", "-C", "$classes", ".").inheritIO().start().waitFor()
    }

    @Test
    fun appliesToAnAppProject() {
        val project = app()
        // getByType throws when the extension is absent, so this lookup is itself an assertion.
        project.extensions.getByType(CADxAPMExtension::class.java)
        assertTrue(File(project.rootDir, "cadxapmsdk/CaMDOInterceptor.js").exists())
        assertTrue(project.extensions.getByType(AppExtension::class.java).transforms.any { it is CADxAPMTransformer })
        // The debug config task must be a dependency of preDebugBuild so that its report runs
        // before the build.
        assertTrue(project.tasks.getByName("CADxAPMSDKConfig-debug") in project.tasks.getByName("preDebugBuild").dependsOn)
    }

    @Test
    fun refusesALibraryProject() {
        val dir = tmp.newFolder()
        File(dir, "build.gradle").writeText("apply plugin: 'com.android.library'\napply plugin: 'com.ca.dxapm.sdk'")
        val e = assertThrows(Exception::class.java) { Example.project(dir) }
        assertEquals("CA DX APM SDK plugin may only be applied to Android app projects", rootMessage(e))
    }

    @Test
    fun extractsAMissingRuleFileAndRefusesAMalformedOne() {
        val project = app("cadxapmsdk/CaMDOInterceptor.js" to "mine")
        // The existing interceptor file is left as it is, while the missing rule file is extracted
        // and its rules come out in file order.
        assertEquals("mine", File(project.rootDir, "cadxapmsdk/CaMDOInterceptor.js").readText())
        assertEquals(listOf("http", "ui", "cordova"), CADxAPMPlugin().readXmlProperties(project).rules.map { it.type })

        // An unclosed root element makes the rule file unparseable, so evaluation fails with the
        // plugin's prefix.
        val e = assertThrows(Exception::class.java) { app("cadxapmsdk/android.xml" to "<rules>") }
        assertTrue(rootMessage(e).startsWith("CA DX APM SDK can not be configured. "))
    }

    @Test
    fun configTaskReportsToTheDebugLog() {
        val project = app("cadxapmsdk/debug.log" to "")
        val task = project.tasks.getByName("CADxAPMSDKConfig-release")
        task.actions.forEach { it.execute(task) }
        val log = File(project.rootDir, "cadxapmsdk/debug.log").readText()
        // instrumented=false can only come from the sample build listing release with enabled
        // false, because unlisted variants report true.
        assertTrue(log, "Variant release: instrumented=false, ignoreClasses=null, logInstrumentation=true" in log)
    }

    @Test
    fun debugRedirectsTheRuleCallsOutsideIgnoredClasses() {
        val caller = "{ Object call(java.net.URL u) throws Exception { return u.openConnection(); } }"
        val project = app("src/main/java/com/ca/mdo/Agent.java" to "package com.ca.mdo; class Agent $caller",
            "src/main/java/com/example/skip/Skip.java" to "package com.example.skip; class Skip $caller")
        project.extensions.getByType(CADxAPMExtension::class.java).ignoreClasses = listOf("com/example/skip/.*")
        val output = classes(Example.build(project, "debug", listOf(jarOf(project, "debug"))))

        val calls = calls(output)
        // Two redirected calls of each kind: one from the folder copy and one from the jar copy of
        // the calling class.
        assertEquals(2, calls.count { it == HOOKS + "openConnection(Ljava/net/URL;)Ljava/net/URLConnection;" })
        assertEquals(2, calls.count { it == HOOKS + "setOnClickListener(Landroid/view/View;Landroid/view/View\$OnClickListener;)V" })
        // Four openConnection calls remain: Skip's two copies plus both copies of one other class.
        // loadUrl remains because the cordova rule is kept only with isCordova, and no plain
        // setOnClickListener call is left.
        assertEquals(listOf(OPEN, OPEN, OPEN, OPEN, LOAD, LOAD), calls.filter { it == OPEN || it == CLICK || it == LOAD }.sorted().reversed())
        val input = classes(File(project.buildDir, "intermediates/javac/debug"))
        // Four output classes equal an input byte for byte, and Skip's two copies are among them.
        assertEquals(4, output.count { out -> input.any { it.contentEquals(out) } })
    }

    @Test
    fun releaseCopiesEverythingUnchanged() {
        // A file left in the output folder by an earlier run must disappear, since a full run
        // deletes all outputs first.
        val project = app("build/intermediates/transforms/CADxAPMTransformer/release/stale.jar" to "")
        val outputs = Example.build(project, "release", listOf(jarOf(project, "debug"))).walk().filter { it.isFile }.toList()
        val inputs = File(project.buildDir, "intermediates/javac/release").walk().filter { it.isFile }.map { it.readBytes() }.toList()
        // Two class files plus the copied lib.jar; the stale jar is gone.
        assertEquals(3, outputs.size)
        assertTrue(outputs.all { out -> inputs.any { it.contentEquals(out.readBytes()) } })
    }

    @Test
    fun flagsChooseTheRulesAndTheLogs() {
        val project = app()
        project.extensions.getByType(CADxAPMExtension::class.java).apply { disableHttp = true; disableUI = true; isCordova = true; logVisits = true }
        val stdout = System.out
        val printed = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
        // System.out is restored in finally, so a failed build doesn't leave output captured for
        // later tests.
        val calls = try { calls(classes(Example.build(project, "debug"))) } finally { System.setOut(stdout) }

        // With http and ui rules disabled, openConnection and setOnClickListener stay as they
        // were, while isCordova lets the loadUrl rule redirect to the hook that takes the WebView
        // first.
        assertTrue(OPEN in calls && CLICK in calls && LOAD !in calls)
        assertTrue(HOOKS + "loadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V" in calls)
        assertTrue("Visiting com/example/app/MainActivity\n" in "$printed")
        assertTrue("Instrumented com/example/app/MainActivity: $LOAD" in "$printed")
    }
}
