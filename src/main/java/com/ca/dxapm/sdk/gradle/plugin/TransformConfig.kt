package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.api.transform.TransformInvocation
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension
import java.io.File

/**
 * What every transformer impl gets for one variant.
 */
data class TransformConfig(
    val transformInvocation: TransformInvocation,
    val bootClasspath: List<File>,
    val matchers: List<Regex>,
    val extension: CADxAPMExtension
)
