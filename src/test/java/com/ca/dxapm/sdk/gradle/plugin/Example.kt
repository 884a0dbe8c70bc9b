/*
 * Runs the plugin's transform over one variant of an app inside this JVM. project writes
 * local.properties and evaluates the build script through ProjectBuilder. build compiles the app's
 * Java sources into a folder laid out as transform input and adds library jars. It then runs the
 * variant's config task and hands the transform an invocation whose output provider writes under
 * build/intermediates/transforms. main wraps the same steps for the command line.
 */
package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.api.transform.Context
import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent.ContentType
import com.android.build.api.transform.QualifiedContent.Scope
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.android.utils.FileUtils
import java.io.File
import javax.tools.ToolProvider
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Plays the host's part for a sample app, in-process: Gradle and AGP building one variant of it.
 * Usage: Example <app folder> <variant> [library jars...]
 */
object Example {
    /**
     * Runs once, on first use of Example and before ProjectBuilder is touched; listFiles yields
     * null, and so a null-pointer error, if stubs/gradle is missing.
     */
    init {
        // Gradle's runtime looks for its distribution's modules on the class path: stand-ins in stubs/gradle
        val modules = File("stubs/gradle").listFiles()!!.map { File(it, "bin").absolutePath }
        System.setProperty("java.class.path", (listOf(System.getProperty("java.class.path")) + modules).joinToString(File.pathSeparator))
    }

    @JvmStatic
    fun main(args: Array<String>) {
        try {
            // args[0] is the app folder, args[1] is the variant, and any further arguments are jar
            // paths.
            println("CADxAPMTransformer output for ${args[1]}: " + build(project(File(args[0])), args[1], args.drop(2).map(::File)))
        } catch (e: Exception) {
            e.printStackTrace()
            exitProcess(1)
        }
        exitProcess(0) // Gradle's worker threads would keep the JVM alive
    }

    /** Points the app at the stand-in SDK, then builds and evaluates its project. */
    fun project(appDir: File): Project {
        // Overwrites any existing local.properties so that the Android plugin finds its SDK under
        // stubs/android-sdk.
        File(appDir, "local.properties").writeText("sdk.dir=" + File("stubs/android-sdk").absolutePath)
        // ProjectBuilder leaves the project unevaluated; evaluate() runs the build script now, so
        // plugin failures surface from this call.
        return ProjectBuilder.builder().withProjectDir(appDir.absoluteFile).build().also { (it as ProjectInternal).evaluate() }
    }

    /** Compiles the app, runs the variant's config task and its transform over the classes and jars. */
    fun build(project: Project, variant: String, jars: List<File> = listOf()): File {
        val android = project.extensions.getByType(AppExtension::class.java)
        val transform = android.transforms.first { it is CADxAPMTransformer }
        val types = transform.inputTypes
        // Inputs live in intermediates/javac/<variant>, laid out for the transform's own input
        // types and scopes.
        val inputs = IntermediateFolderUtils(File(project.buildDir, "intermediates/javac/$variant"), types, transform.scopes, false)
        val classes = inputs.getContentLocation("classes", types, mutableSetOf(Scope.PROJECT), Format.DIRECTORY)
        val sources = File(project.projectDir, "src/main/java").walk().filter { it.isFile }.map { it.path }.toList()
        val bootClasspath = android.bootClasspath.joinToString(File.pathSeparator)
        // check throws unless javac exits with 0; the sources compile against the Android boot
        // class path.
        check(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "$classes", "-cp", bootClasspath, *sources.toTypedArray()) == 0)
        // Each jar is copied in as an external library, named by its path.
        jars.forEach { FileUtils.copyFile(it, inputs.getContentLocation(it.path, types, mutableSetOf(Scope.EXTERNAL_LIBRARIES), Format.JAR)) }
        val task = project.tasks.getByName("CADxAPMSDKConfig-$variant")
        task.actions.forEach { it.execute(task) }

        val out = File(project.buildDir, "intermediates/transforms/${transform.name}/$variant").apply { mkdirs() } // as Gradle makes outputs
        val folders = IntermediateFolderUtils(out, types, transform.scopes, false)
        val outputs = object : TransformOutputProvider {
            // Empties the output folder; the transform calls this first on a non-incremental run.
            override fun deleteAll() = FileUtils.cleanOutputDir(out)
            override fun getContentLocation(name: String, types: Set<ContentType>, scopes: MutableSet<in Scope>, format: Format) =
                folders.getContentLocation(name, types, scopes, format)
        }
        val context = object : Context {
            override fun getLogging() = project.logging
            override fun getTemporaryDir() = project.buildDir
            override fun getPath() = project.path
            override fun getProjectName() = project.name
            override fun getVariantName() = variant
            // Calling this throws NotImplementedError.
            override fun getWorkerExecutor() = TODO("not used by the plugin")
        }
        // Computed from the folder as a full input, so the invocation is non-incremental.
        val input = inputs.computeNonIncrementalInputFromFolder()
        transform.transform(TransformInvocationBuilder(context).addInputs(listOf(input)).addOutputProvider(outputs).build())
        return out
    }
}
