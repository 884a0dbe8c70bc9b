/*
 * Routes plugin messages: debug appends lines to the file at debugFilePath, print writes to
 * standard output when the extension enables instrumentation logging, and printCritical does both,
 * adding a prefix on the console.
 */
package com.ca.dxapm.sdk.gradle.plugin.logs

import com.ca.dxapm.sdk.gradle.plugin.CADxAPMPlugin
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension
import java.io.File

open class Logger {

    companion object{

        /**
         * Must be set before debug runs; reading it unset throws inside debug's try, so the
         * message is dropped.
         */
        lateinit var debugFilePath: String

        @JvmStatic
        fun debug(text: String){

            try{
                val outputFile = File(debugFilePath)

                // The file is never created here, so debug output is written only when the file
                // already exists.
                if(outputFile.exists()) {
                    outputFile.appendText(text + "\n")
                }

            }catch (ex: Exception){

            }
        }

        @JvmStatic
        fun print(text: String){
            try{
                val extension: CADxAPMExtension = CADxAPMPlugin.extension!!
                if(extension.logInstrumentation) {
                    println(text)
                }
            }catch (ex: Exception){

            }
        }

        @JvmStatic
        fun printCritical(text: String){
            debug(text)
            println("[CA DX APM SDK] " + text )
        }

    }
}
