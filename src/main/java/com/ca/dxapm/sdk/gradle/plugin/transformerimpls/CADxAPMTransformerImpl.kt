package com.ca.dxapm.sdk.gradle.plugin.transformerimpls

import com.android.build.api.transform.Format
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInvocation
import com.android.utils.FileUtils
import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.TransformConfig
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.Rule
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import java.io.File
import java.net.URLClassLoader
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Redirects the calls named by the rules of android.xml to their hooks.
 */
class CADxAPMTransformerImpl(config: TransformConfig, xmlParser: XmlParser) : CADxAPMTransformerFacade {

    private val transformInvocation: TransformInvocation = config.transformInvocation
    private val matchers = config.matchers
    private val instrumentationConfig = InstrumentationConfig(
        (config.bootClasspath + transformInvocation.inputs.flatMap { it.jarInputs + it.directoryInputs }.map { it.file })
            .map { it.toURI().toURL() },
        config.extension.logVisits,
        config.extension.logInstrumentation,
        config.extension.disableHttp,
        config.extension.disableUI,
        config.extension.isCordova
    )
    private val rules: List<Rule> = xmlParser.rules.filter {
        when (it.type) {
            "http" -> !instrumentationConfig.disableHttp
            "ui" -> !instrumentationConfig.disableUI
            "cordova" -> instrumentationConfig.isCordova
            else -> true
        }
    }
    private val classLoader = URLClassLoader(instrumentationConfig.runtimeClasspath.toTypedArray(), null)

    override fun doIt() {

        Logger.print(" Executing CADxAPMTransformer")

        val outputProvider = transformInvocation.getOutputProvider()
        if (!transformInvocation.isIncremental) {
            outputProvider.deleteAll()
        }

        classLoader.use {
            transformInvocation.inputs.forEach {
                it.jarInputs.forEach {
                    val dest = outputProvider.getContentLocation(it.file.absolutePath,
                            it.contentTypes, it.scopes, Format.JAR)
                    if (it.status == Status.REMOVED) {
                        FileUtils.deleteIfExists(dest)
                    } else {
                        instrumentJar(it.file, dest)
                    }
                }

                it.directoryInputs.forEach {
                    val dest = outputProvider.getContentLocation(it.name, it.contentTypes,
                            it.scopes,
                            Format.DIRECTORY)
                    it.file.walkTopDown().filter { it.isFile }.forEach { file ->
                        val out = File(dest, file.relativeTo(it.file).path)
                        FileUtils.mkdirs(out.parentFile)
                        out.writeBytes(instrument(file.name, file.readBytes()))
                    }
                }
            }
        }
    }

    private fun instrumentJar(src: File, dest: File) {
        FileUtils.mkdirs(dest.parentFile)
        ZipInputStream(src.inputStream()).use { input ->
            ZipOutputStream(dest.outputStream()).use { output ->
                generateSequence { input.nextEntry }.forEach {
                    output.putNextEntry(ZipEntry(it.name))
                    output.write(instrument(it.name, input.readBytes()))
                }
            }
        }
    }

    /**
     * Returns the file unchanged unless it is a class that no matcher names.
     */
    private fun instrument(fileName: String, bytes: ByteArray): ByteArray {
        if (!fileName.endsWith(".class")) return bytes
        val reader = ClassReader(bytes)
        val className = reader.className
        if (matchers.any { it.matches(className) }) return bytes
        if (instrumentationConfig.logVisits) println("[CA DX APM SDK] Visiting $className")

        // The hook takes the same stack values as the call it replaces, so max stack and frames stay valid.
        val writer = ClassWriter(reader, 0)
        reader.accept(object : ClassVisitor(Opcodes.ASM9, writer) {
            override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<String>?): MethodVisitor =
                object : MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
                        val rule = rules.firstOrNull {
                            opcode != Opcodes.INVOKESPECIAL && it.name == name && it.desc == descriptor && isSubtype(owner, it.owner)
                        }
                        if (rule == null) {
                            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                            return
                        }
                        val hookDescriptor = if (opcode == Opcodes.INVOKESTATIC) descriptor else "(L${rule.owner};" + descriptor.substring(1)
                        Logger.print("Instrumented $className: $owner.$name$descriptor -> ${rule.hook}.$name$hookDescriptor")
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, rule.hook, name, hookDescriptor, false)
                    }
                }
        }, 0)
        return writer.toByteArray()
    }

    private fun isSubtype(owner: String, ruleOwner: String): Boolean {
        if (owner == ruleOwner) return true
        return try {
            Class.forName(ruleOwner.replace('/', '.'), false, classLoader)
                .isAssignableFrom(Class.forName(owner.replace('/', '.'), false, classLoader))
        } catch (e: Throwable) {
            false
        }
    }
}
