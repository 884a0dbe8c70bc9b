/*
 * Holds the plugin's build-file settings: plain flags, a list of class-name regexes, and a
 * container of named variant entries that Gradle's ObjectFactory creates. variants(action) runs
 * the build file's block against that container. variantStatusMap is rebuilt from the container on
 * every read, so later changes to entries show up in it.
 */
package com.ca.dxapm.sdk.gradle.plugin.extension

import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory

/**
 * The "cadxapmsdk { }" block of an app's build file.
 */
open class CADxAPMExtension @Inject constructor(objects: ObjectFactory) {
    var logInstrumentation: Boolean = false
    var logVisits: Boolean = false
    var disableHttp: Boolean = false
    var disableUI: Boolean = false
    var isCordova: Boolean = false

    // Slash-separated regexes of class names left as they are, e.g. "com/example/skip/.*"
    var ignoreClasses: List<String>? = null

    val variants: NamedDomainObjectContainer<VariantConfig> =
        objects.domainObjectContainer(VariantConfig::class.java) { name -> VariantConfig(name) }

    // Each listed variant's name, as written, to its enabled flag
    val variantStatusMap: Map<String, Boolean>
        get() = variants.associate { it.name to it.enabled }

    fun variants(action: Action<in NamedDomainObjectContainer<VariantConfig>>) {
        action.execute(variants)
    }
}
