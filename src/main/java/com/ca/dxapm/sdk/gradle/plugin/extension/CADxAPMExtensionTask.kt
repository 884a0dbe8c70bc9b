/*
 * Looks the extension up when the task runs rather than when it is created, so settings changed
 * after registration still show. A variant not listed under variants is reported as instrumented.
 * The same line goes to both the print log and the debug log.
 */
package com.ca.dxapm.sdk.gradle.plugin.extension

import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.tasks.TaskAction

/**
 * Reports the settings that apply to one variant.
 */
open class CADxAPMExtensionTask @Inject constructor(private val appProject: Project, private val variantName: String) : DefaultTask() {

    @TaskAction
    fun report() {
        val ext = appProject.extensions.getByType(CADxAPMExtension::class.java)
        val report = "Variant $variantName: instrumented=${ext.variantStatusMap[variantName] ?: true}, " +
            "ignoreClasses=${ext.ignoreClasses}, logInstrumentation=${ext.logInstrumentation}, logVisits=${ext.logVisits}, " +
            "disableHttp=${ext.disableHttp}, disableUI=${ext.disableUI}, isCordova=${ext.isCordova}"
        Logger.print(report)
        Logger.debug(report)
    }
}
