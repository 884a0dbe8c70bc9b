/*
 * Passes every jar and directory input of a transform invocation to the output provider unchanged,
 * so the build continues without instrumentation. doIt clears all outputs on a non-incremental
 * run, then copies each input to its content location and deletes the jar destinations whose input
 * was removed.
 */
package com.ca.dxapm.sdk.gradle.plugin.transformerimpls

import com.android.build.api.transform.Format
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInvocation
import com.android.utils.FileUtils
import com.ca.dxapm.sdk.gradle.plugin.TransformConfig
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser

class NoOpTransformImpl(config: TransformConfig, xmlParser: XmlParser) : CADxAPMTransformerFacade {


    private val transformInvocation: TransformInvocation = config.transformInvocation

    override fun doIt() {

        Logger.print(" Executing NoOpTransformer")

        val outputProvider = transformInvocation.getOutputProvider()
        // Incremental runs keep earlier outputs, which is why removed jars are deleted one by one
        // below.
        if (!transformInvocation.isIncremental) {
            outputProvider.deleteAll()
        }

        val inputs = transformInvocation.inputs
        inputs.forEach{
            it.jarInputs.forEach{
                val dest = outputProvider.getContentLocation(it.file.absolutePath,
                        it.contentTypes, it.scopes, Format.JAR)
                if (it.status == Status.REMOVED) {
                    FileUtils.deleteIfExists(dest)
                } else {
                    FileUtils.copyFile(it.file, dest)
                }
            }

            it.directoryInputs.forEach {
                val dest = outputProvider.getContentLocation(it.name, it.contentTypes,
                        it.scopes,
                        Format.DIRECTORY)
                // Each directory is copied whole, whatever the change status of its files.
                FileUtils.copyDirectory(it.file, dest)
            }
        }

    }
}
