/*
 * Per-variant switch; a variant stays enabled unless its entry says otherwise.
 */
package com.ca.dxapm.sdk.gradle.plugin.extension

/**
 * One entry of "cadxapmsdk { variants { } }".
 */
open class VariantConfig(val name: String) {
    var enabled: Boolean = true
}
