package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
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
import org.gradle.workers.WorkerExecutor

/**
 * Plays the host's part for a sample app, in-process: what Gradle and AGP do to build one variant of it,
 * as far as this plugin takes part. Usage: Example <app folder> <variant> [library jars...]
 */
object Example {

    init {
        // Gradle's runtime looks up its distribution's modules on the class path: stand-ins in stubs/gradle
        val modules = File("stubs/gradle").listFiles()!!.map { File(it, "bin").absolutePath }
        System.setProperty("java.class.path", (listOf(System.getProperty("java.class.path")) + modules).joinToString(File.pathSeparator))
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val out = build(project(File(args[0])), args[1], args.drop(2).map { File(it) })
        println("CADxAPMTransformer output for ${args[1]}: $out")
        exitProcess(0) // Gradle's worker threads would keep the JVM alive
    }

    /** Points the app at the stand-in SDK in stubs/, then builds and evaluates its project. */
    fun project(appDir: File): Project {
        File(appDir, "local.properties").writeText("sdk.dir=" + File("stubs/android-sdk").absolutePath + "\n")
        val project = ProjectBuilder.builder().withProjectDir(appDir.absoluteFile).build()
        (project as ProjectInternal).evaluate()
        return project
    }

    /**
     * Compiles the app's src/main/java, runs the variant's config task and hands the classes (PROJECT)
     * and the jars (EXTERNAL_LIBRARIES) to the registered transform. Returns its output folder.
     */
    fun build(project: Project, variant: String, jars: List<File> = emptyList()): File {
        val android = project.extensions.getByType(AppExtension::class.java)
        val classes = File(project.buildDir, "intermediates/javac/$variant/classes")
        val sources = File(project.projectDir, "src/main/java").walk().filter { it.name.endsWith(".java") }.map { it.path }
        val bootClasspath = android.bootClasspath.joinToString(File.pathSeparator)
        check(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.path, "-cp", bootClasspath, *sources.toList().toTypedArray()) == 0)

        val task = project.tasks.getByName("CADxAPMSDKConfig-$variant")
        task.actions.forEach { it.execute(task) }

        val transform = android.transforms.first { it is CADxAPMTransformer }
        val out = File(project.buildDir, "intermediates/transforms/${transform.name}/$variant")
        val folders = IntermediateFolderUtils(out, transform.inputTypes, transform.scopes, false)
        val outputs = object : TransformOutputProvider {
            override fun deleteAll() = FileUtils.cleanOutputDir(out)
            override fun getContentLocation(name: String, types: Set<QualifiedContent.ContentType>, scopes: MutableSet<in QualifiedContent.Scope>, format: Format) =
                folders.getContentLocation(name, types, scopes, format)
        }
        val input = object : TransformInput {
            override fun getJarInputs() = jars.map { Input(it, QualifiedContent.Scope.EXTERNAL_LIBRARIES) }
            override fun getDirectoryInputs() = listOf(Input(classes, QualifiedContent.Scope.PROJECT))
        }
        val context = object : Context {
            override fun getLogging() = project.logging
            override fun getTemporaryDir() = project.buildDir
            override fun getPath() = project.path
            override fun getProjectName() = project.name
            override fun getVariantName() = variant
            override fun getWorkerExecutor() = (project as ProjectInternal).services.get(WorkerExecutor::class.java)
        }
        transform.transform(TransformInvocationBuilder(context).addInputs(listOf(input)).addOutputProvider(outputs).setIncrementalMode(false).build())
        return out
    }

    private class Input(private val path: File, private val scope: QualifiedContent.Scope) : JarInput, DirectoryInput {
        override fun getName() = path.name
        override fun getFile() = path
        override fun getContentTypes() = setOf<QualifiedContent.ContentType>(QualifiedContent.DefaultContentType.CLASSES)
        override fun getScopes() = mutableSetOf(scope)
        override fun getStatus() = Status.NOTCHANGED
        override fun getChangedFiles() = emptyMap<File, Status>()
    }
}
