// Stand-in for the j2v8-debugger library (com.alexii.j2v8debugger), which no registry here serves:
// the one type the SDK's script providers implement.
package com.alexii.j2v8debugger

/** Hands the debugger the JavaScript sources it shows, by script id. */
interface ScriptSourceProvider {

    fun getSource(scriptId: String): String

    fun getAllScriptIds(): List<String>?
}
