/*
 * Rewrites a variant's compiled classes so that calls named by the rules become static calls on
 * hook classes. On construction it joins the boot class path with every input, keeps the rules
 * that the flags allow and opens a class loader over that path. doIt copies each jar entry and
 * folder file to its output and sends class files through instrument. instrument swaps matching
 * calls with ASM and asks isSubtype, which uses that loader, whether a call's owner extends or
 * implements a rule's owner.
 */
package com.ca.dxapm.sdk.gradle.plugin.transformerimpls

import com.android.build.api.transform.Format
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInvocation
import com.android.utils.FileUtils
import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.TransformConfig
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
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

class CADxAPMTransformerImpl(config: TransformConfig, xmlParser: XmlParser) : CADxAPMTransformerFacade {

    private val transformInvocation: TransformInvocation = config.transformInvocation
    private val matchers = config.matchers
    private val instrumentationConfig = config.extension.run {
        val inputs = transformInvocation.inputs.flatMap { it.jarInputs + it.directoryInputs }.map { it.file }
        InstrumentationConfig((config.bootClasspath + inputs).map { it.toURI().toURL() },
                logVisits, logInstrumentation, disableHttp, disableUI, isCordova)
    }
    /**
     * http and ui rules stay unless their disable flag is set, cordova rules stay only with
     * isCordova, and other types always stay. With all three flags set, only cordova rules and
     * other types remain.
     */
    private val rules = xmlParser.rules.filter {
        when (it.type) {
            "http" -> !instrumentationConfig.disableHttp
            "ui" -> !instrumentationConfig.disableUI
            "cordova" -> instrumentationConfig.isCordova
            else -> true
        }
    }
    /**
     * With a null parent, only bootstrap classes and this path are visible, not the plugin's own
     * classes.
     */
    private val classLoader = URLClassLoader(instrumentationConfig.runtimeClasspath.toTypedArray(), null)

    /**
     * Redirects the calls that the rules name to their hooks.
     */
    override fun doIt() {

        Logger.print(" Executing CADxAPMTransformer")

        val outputProvider = transformInvocation.getOutputProvider()
        // A full run clears old outputs first, so the outputs of inputs that no longer exist
        // disappear.
        if (!transformInvocation.isIncremental) {
            outputProvider.deleteAll()
        }

        val inputs = transformInvocation.inputs
        // The loader is closed once every input has been written.
        classLoader.use {
            inputs.forEach {
                it.jarInputs.forEach {
                    val dest = outputProvider.getContentLocation(it.file.absolutePath,
                            it.contentTypes, it.scopes, Format.JAR)
                    // A removed jar only loses its output; every other jar is rebuilt entry by
                    // entry under the same entry names.
                    if (it.status == Status.REMOVED) {
                        FileUtils.deleteIfExists(dest)
                    } else {
                        FileUtils.mkdirs(dest.parentFile)
                        ZipInputStream(it.file.inputStream()).use { jar ->
                            ZipOutputStream(dest.outputStream()).use { out ->
                                generateSequence { jar.nextEntry }.forEach { entry ->
                                    out.putNextEntry(ZipEntry(entry.name))
                                    out.write(instrument(entry.name, jar.readBytes()))
                                }
                            }
                        }
                    }
                }

                it.directoryInputs.forEach {
                    val dest = outputProvider.getContentLocation(it.name, it.contentTypes,
                            it.scopes,
                            Format.DIRECTORY)
                    // Folder files keep their path relative to the input folder; instrument only
                    // needs the suffix of the simple file name.
                    it.file.walk().filter { it.isFile }.forEach { file ->
                        val out = File(dest, file.relativeTo(it.file).path)
                        FileUtils.mkdirs(out.parentFile)
                        out.writeBytes(instrument(file.name, file.readBytes()))
                    }
                }
            }
        }
    }

    private fun instrument(fileName: String, bytes: ByteArray): ByteArray {
        if (!fileName.endsWith(".class")) return bytes
        val reader = ClassReader(bytes)
        val className = reader.className
        // matches needs the whole slash-separated name to match, so "com/example/skip/.*" takes
        // com/example/skip/Skip.
        if (matchers.any { it.matches(className) }) return bytes
        if (instrumentationConfig.logVisits) println("[CA DX APM SDK] Visiting $className")

        // The hook takes the values the call took, so max stack and frames stay as they are.
        val writer = ClassWriter(reader, 0)
        reader.accept(object : ClassVisitor(Opcodes.ASM9, writer) {
            override fun visitMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?) =
                object : MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, signature, exceptions)) {
                    override fun visitMethodInsn(opcode: Int, owner: String, name: String, desc: String, isInterface: Boolean) {
                        // The first rule in file order wins; invokespecial calls (constructors,
                        // super calls and private calls) are never redirected.
                        val rule = rules.firstOrNull {
                            opcode != Opcodes.INVOKESPECIAL && it.name == name && it.desc == desc && isSubtype(owner, it.owner)
                        }
                        if (rule == null) {
                            return super.visitMethodInsn(opcode, owner, name, desc, isInterface)
                        }
                        // The receiver becomes the hook's first parameter, typed as the rule
                        // owner: ()Ljava/net/URLConnection; on java/net/URL becomes
                        // (Ljava/net/URL;)Ljava/net/URLConnection;.
                        val hookDesc = if (opcode == Opcodes.INVOKESTATIC) desc else "(L${rule.owner};" + desc.substring(1)
                        Logger.print("Instrumented $className: $owner.$name$desc -> ${rule.hook}.$name$hookDesc")
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, rule.hook, name, hookDesc, false)
                    }
                }
        }, 0)
        return writer.toByteArray()
    }

    /**
     * Equal names match without loading anything. Otherwise both classes load without running
     * static initializers, so Button matches a rule on View. A class that can't be found or linked
     * gives false and leaves the call alone.
     */
    private fun isSubtype(owner: String, ruleOwner: String) = owner == ruleOwner || try {
        Class.forName(ruleOwner.replace('/', '.'), false, classLoader)
            .isAssignableFrom(Class.forName(owner.replace('/', '.'), false, classLoader))
    } catch (e: Throwable) {
        false
    }
}
