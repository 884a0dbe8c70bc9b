/*
 * Single entry point for running a transformer over its configured inputs.
 */
package com.ca.dxapm.sdk.gradle.plugin.transformerimpls

interface CADxAPMTransformerFacade {
    fun doIt()
}
