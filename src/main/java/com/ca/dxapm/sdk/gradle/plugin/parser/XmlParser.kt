/*
 * Parses the rule file with the default DOM parser and appends one Rule for each rule element, in
 * document order and at any depth. rules is never cleared, so a second parseXML call adds to the
 * rules of the first. A malformed file makes parse throw.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * One rule of android.xml: calls of owner.name with descriptor desc are redirected to a static
 * method of the same name in class hook. Names are JVM internal names.
 */
data class Rule(val type: String, val owner: String, val name: String, val desc: String, val hook: String)

/**
 * Reads the <rule .../> elements of the rule file.
 */
class XmlParser {
    val rules = mutableListOf<Rule>()

    fun parseXML(path: String) {
        val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File(path)).getElementsByTagName("rule")
        for (i in 0 until nodes.length) {
            val e = nodes.item(i) as Element
            rules.add(Rule(e.getAttribute("type"), e.getAttribute("owner"), e.getAttribute("name"), e.getAttribute("desc"), e.getAttribute("hook")))
        }
    }
}
