/*
 * Gradle plugin that, once applied to an Android application project, registers the "cadxapmsdk"
 * extension and keeps it in a companion field. It points the debug log at
 * <root>/cadxapmsdk/debug.log and parses the rule file <root>/cadxapmsdk/android.xml, copying the
 * bundled resources there first if that file is missing. It then makes each variant's pre-build
 * task depend on a per-variant configuration task. Finally it registers a transform that receives
 * the parsed rules. The extension must exist before it is looked up, and the rules are parsed
 * before the transform is built.
 */
package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.gradle.AppExtension
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtensionTask
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel

class CADxAPMPlugin : Plugin<Project> {

    companion object {
        /**
         * Set during apply to the extension that was found or created, so other code can reach it
         * statically. It stays null until apply runs, and a later apply in the same JVM overwrites
         * it.
         */
        var extension: CADxAPMExtension? = null
        const val PLUGIN_NAME = "CADxAPMPlugin"
    }

    override fun apply(project: Project) {
        project.logger.log(LogLevel.INFO, "$PLUGIN_NAME applied")

        val ext: Any? = project.extensions.findByName("android")
        // The is-check also smart-casts ext, which registerTransform below relies on. Library and
        // non-Android projects fail here, before any extension is created.
        if (ext !is AppExtension) {
            throw Exception("CA DX APM SDK plugin may only be applied to Android app projects")
        }

        project.logger.log(LogLevel.INFO, "Registering transform")
        project.extensions.create("cadxapmsdk", CADxAPMExtension::class.java, project.objects)

        // Because create has just registered this type, the fallback only builds a detached
        // instance that the build script could not configure.
        var cadxapmExtension = project.extensions.findByType(CADxAPMExtension::class.java)
        if(cadxapmExtension == null) {
            cadxapmExtension = CADxAPMExtension(project.objects)
        }
        extension = cadxapmExtension

        val rootDir = project.rootDir
        // Set before the rule parsing and variant setup below, which write log messages.
        Logger.debugFilePath = rootDir.absolutePath + File.separator + "cadxapmsdk" + File.separator + "debug.log"

        // Parsing happens at apply time, so a missing or malformed rule file fails project
        // configuration rather than the transform.
        val xmlParser = readXmlProperties(project)
        configureCADxAPMExtension(project)
        ext.registerTransform(CADxAPMTransformer(project, xmlParser))
    }

    private fun configureCADxAPMExtension(project: Project) {
        val android = project.extensions.findByType(AppExtension::class.java)
        Logger.debug("setting up variant")
        // configureEach runs the block lazily for each variant as it is realized, including
        // variants added later.
        android?.let { android ->
            android.applicationVariants?.configureEach { variant ->
                Logger.debug("configureVariant......" + variant.name + "..")

                // Configuration task for this variant, run before its pre-build task
                val configTask = project.tasks.create(
                    "CADxAPMSDKConfig-" + variant.name,
                    CADxAPMExtensionTask::class.java,
                    project, variant.name
                )

                try {
                    // Wiring dependsOn puts the config task ahead of the variant's pre-build. If
                    // this throws, the error is only logged and the build continues without that
                    // ordering.
                    variant.preBuildProvider.configure { task ->
                        Logger.debug("created task CADxAPMSDKConfig-" + task.name + ".... " + configTask + ", build task " + task)
                        task.dependsOn(configTask)
                    }
                } catch (e: Exception) {
                    Logger.printCritical("CA DX APM SDK can not be configured.. Error creating configuration task $e")
                }
            }
        }
    }

    /**
     * Reads the rule file <rootProject>/cadxapmsdk/android.xml, extracting it from the jar if it is missing.
     * @param project Project associated.
     */
    fun readXmlProperties(project: Project): XmlParser {
        var xmlParser: XmlParser? = null
        // For example, a root of /work/app gives /work/app/cadxapmsdk/android.xml.
        val completePath = project.rootDir.absolutePath + File.separator + "cadxapmsdk" + File.separator + "android.xml"

        Logger.print("Reading android.xml file")

        // Reading properties from path <rootProject>/cadxapmsdk/android.xml
        try {
            val f = File(completePath)
            if (f.exists()) {
                xmlParser = XmlParser()
                xmlParser.parseXML(completePath)
            } else {
                // If android.xml is missing at correct path
                // Then extract jar file contents including android.xml and CaMDOInterceptor.js
                // and copy them to <project>/cadxapmsdk/
                Logger.printCritical(" Missing rule file <project>/cadxapmsdk/android.xml , Extracting from Jar")

                // Extraction happens only when the rule file is absent, so an existing android.xml
                // is never replaced.
                extractResourcesToLocalPath(project.rootDir.absolutePath + File.separator + "cadxapmsdk")
                // This re-checks the same File after extraction. If the jar holds no android.xml,
                // nothing was written and the throw below runs.
                if (f.exists()) {
                    xmlParser = XmlParser()
                    xmlParser.parseXML(completePath)
                } else {
                    Logger.printCritical(" Missing rule file <project>/cadxapmsdk/android.xml ")
                    throw Exception("Missing rule file <project>/cadxapmsdk/android.xml  ")
                }
            }

            return xmlParser
        } catch (e: Exception) {
            throw Exception("CA DX APM SDK can not be configured. $e")
        }
    }

    /**
     * Extracts resources CADxAPM rule file android.xml and snippet CaMDOInterceptor.js
     * from jar file to $rootProject/cadxapmsdk/ folder.
     * @param destFolder destination folder on disk
     */
    private fun extractResourcesToLocalPath(destFolder: String) {
        val parentDir = File(destFolder)
        if (!parentDir.exists()) {
            parentDir.mkdirs()
        }

        // This is a classloader lookup by root resource name. A null result means the resource is
        // not bundled, and that file is silently skipped.
        val xmlStream: InputStream? = javaClass.classLoader.getResourceAsStream("android.xml")
        if (xmlStream != null) {
            // Files.copy without options fails if the target exists. This path is only reached
            // when android.xml was found missing.
            xmlStream.use { input -> Files.copy(input, Paths.get(parentDir.absolutePath + File.separator + "android.xml")) }
        }

        val jsStream: InputStream? = javaClass.classLoader.getResourceAsStream("CaMDOInterceptor.js")
        if (jsStream != null) {
            // An existing CaMDOInterceptor.js is kept, and use still closes the stream when no
            // copy happens.
            jsStream.use { input -> if (!File(parentDir, "CaMDOInterceptor.js").exists()) Files.copy(input, Paths.get(parentDir.absolutePath + File.separator + "CaMDOInterceptor.js")) }
        }
    }
}
