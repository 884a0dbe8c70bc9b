/*
 * Immutable instrumentation settings: runtime classpath URLs plus logging and feature-disable
 * flags.
 */
package com.ca.dxapm.sdk.gradle.plugin

import java.net.URL

data class InstrumentationConfig(
    val runtimeClasspath: List<URL>,
    val logVisits: Boolean,
    val logInstrumentation: Boolean,
    val disableHttp: Boolean,
    val disableUI: Boolean,
    val isCordova: Boolean
)
