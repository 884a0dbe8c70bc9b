/*
 * Android build transform over the class files of the project, its subprojects and external
 * libraries. Each run resolves the extension and builds the class-name regexes to skip, made of
 * fixed package patterns plus the user's ignoreClasses. It adjusts the boot classpath and bundles
 * everything into a TransformConfig. It then runs doIt on either the real implementation or the
 * no-op one, depending on whether the current variant is enabled.
 */
package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import com.ca.dxapm.sdk.gradle.plugin.transformerimpls.CADxAPMTransformerFacade
import com.ca.dxapm.sdk.gradle.plugin.transformerimpls.CADxAPMTransformerImpl
import com.ca.dxapm.sdk.gradle.plugin.transformerimpls.NoOpTransformImpl
import java.io.File
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class CADxAPMTransformer(private val project: Project, private val xmlParser: XmlParser) : Transform() {
    /**
     * This Gradle logger only reports timing; other messages go through the plugin's own Logger.
     */
    private val logger: Logger = Logging.getLogger(CADxAPMTransformer::class.java)
    private val typeClasses = setOf<QualifiedContent.DefaultContentType>(QualifiedContent.DefaultContentType.CLASSES)
    private val scopes: Set<QualifiedContent.Scope> =
        setOf(
            QualifiedContent.Scope.PROJECT,
            QualifiedContent.Scope.SUB_PROJECTS,
            QualifiedContent.Scope.EXTERNAL_LIBRARIES
        )

    override fun getName(): String {
        return CADxAPMTransformer::class.java.simpleName
    }

    override fun getInputTypes(): Set<QualifiedContent.ContentType> {
        return typeClasses
    }

    /**
     * Returns a fresh mutable copy on each call, so a caller's changes never reach the scopes
     * field.
     */
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = scopes.toMutableSet()

    override fun isIncremental(): Boolean {
        return true
    }

    override fun transform(transformInvocation: TransformInvocation) {
        val start = System.currentTimeMillis()
        // Same fallback as in the plugin: defaults are used when no extension is registered.
        var ext = project.extensions.findByType(CADxAPMExtension::class.java)
        if (ext == null) {
            ext = CADxAPMExtension(project.objects)
        }

        // The cast holds because the plugin registers this transform only after confirming that
        // "android" is an AppExtension.
        val android = project.extensions.findByName("android") as AppExtension
        // The list is rebuilt on every run, so ignoreClasses entries do not pile up across
        // transforms.
        val matchers = mutableListOf(
            "com/ca/android/bluetooth.*".toRegex(),
            "com/ca/android/integrations.*".toRegex(),
            "com/ca/mdo.*".toRegex(),
            "com/ca/org.*".toRegex(),
            "com/ca/integration.*".toRegex()
        )


        ext.ignoreClasses?.let {
            it.forEach { ignoreClass ->
                com.ca.dxapm.sdk.gradle.plugin.logs.Logger.print("Ignoring classes : $ignoreClass")
                // Each entry is compiled as a regex unchanged, so in "com.example.*" the dots
                // match any character.
                matchers.add(ignoreClass.toRegex())
            }
        }

        val bootClasspathlist = checkBootclasspaths(android.bootClasspath)

        // Prepare a config for all transformer impls.
        val config = TransformConfig(transformInvocation, bootClasspathlist, matchers, ext)
        val variantName = transformInvocation.context.variantName
        val cadxapmTransformerFacade: CADxAPMTransformerFacade

        // A disabled variant still goes through a facade, the no-op one, with the same config and
        // parser.
        if (isVariantEnabled(variantName, ext)) {
            cadxapmTransformerFacade = CADxAPMTransformerImpl(config, xmlParser)
        } else {
            cadxapmTransformerFacade = NoOpTransformImpl(config, xmlParser)
        }
        cadxapmTransformerFacade.doIt()

        val end = System.currentTimeMillis()
        logger.info("Transform took ${end - start}ms")
    }

    /**
     * Only a one-entry boot classpath is extended; lists of any other size are returned as they
     * are. For example, .../android-30/android.jar gains
     * .../android-30/optional/org.apache.http.legacy.jar, added without checking that it exists.
     * replace rewrites every "android.jar" in the path.
     */
    private fun checkBootclasspaths(bp: List<File>): List<File> {
        var bootClasspathlist = bp
        if (bootClasspathlist.size == 1) {

            // Only android.jar is returned:
            // derive optional/org.apache.http.legacy.jar from its path and add it
            var legacyLibraryPath = bootClasspathlist.get(0).path
            legacyLibraryPath = legacyLibraryPath.replace("android.jar", "optional/org.apache.http.legacy.jar")

            bootClasspathlist = bootClasspathlist + File(legacyLibraryPath)

        }
        return bootClasspathlist
    }

    /**
     * Variants default to enabled. If a listed variant's name matches case-insensitively,
     * variantStatusMap is looked up by the exact current name, and a missing key also means
     * enabled. For example, listed "Release" with current "release" reads key "release".
     */
    private fun isVariantEnabled(currentVariant: String, ext: CADxAPMExtension): Boolean {
        var enabled = true
        for (variant in ext.variants) {
            if (currentVariant.equals(variant.name, true)) {
                enabled = ext.variantStatusMap.get(currentVariant) ?: true
                break
            }
        }
        return enabled
    }

}
