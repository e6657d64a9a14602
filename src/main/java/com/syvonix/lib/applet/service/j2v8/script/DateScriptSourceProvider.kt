/*
 * Serves generated JavaScript sources to the j2v8 debugger under two fixed script ids. Each source
 * embeds the requested id and the time string that updateDate last captured, so calling updateDate
 * and fetching again gives a changed source. The script ends by calling main, so evaluating it
 * yields a greeting built from the payload object.
 */
package com.syvonix.lib.applet.service.j2v8.script

import com.alexii.j2v8debugger.ScriptSourceProvider

import java.text.DateFormat
import java.util.Date

class DateScriptSourceProvider : ScriptSourceProvider {
    private val appName = "hello-world"

    private lateinit var dateString: String

    /**
     * This runs at construction so the lateinit dateString is set before getSource can read it.
     * appName is declared above this block, so it is already initialised here.
     */
    init {
        updateDate()
    }

    /**
     * Int concatenation gives "hello-world0" and "hello-world1".
     */
    private val scriptIds: List<String> = listOf(appName + 0, appName + 1)

    /**
     * Update script's results
     */
    fun updateDate() {
        dateString = DateFormat.getTimeInstance().format(Date())
    }

    /**
     * trimMargin strips each line up to its "|", so the indentation of this literal does not reach
     * the script.
     */
    override fun getSource(scriptId: String): String =
        """
            |var globalHi = "hi from $scriptId"
            |
            |function main(payloadObject) {
            |  var hello = 'hello, ';
            |  var world = 'world';
            |
            |  var testReload = '$dateString';
            |
            |  return globalHi + ' and ' + hello + world + ' at ' + testReload + ' with ' + payloadObject.load + ' !';
            |}
            |
            |main({
            |    load: 'object based payload',
            |    redundantLoad: 'this is ignored',
            |    callBack: function testCallBack() { print('Call back!') }
            |})
        """.trimMargin()

    override fun getAllScriptIds(): List<String>? {
        return scriptIds
    }
}
