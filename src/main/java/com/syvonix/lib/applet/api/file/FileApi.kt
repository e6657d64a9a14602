/*
 * Routes the file-related bridge events of an applet to two handlers: FileModuleHandler takes the
 * path-based operations (read, write, mkdir, rename, zip and saved-file calls), and
 * FileSystemManager takes the descriptor-style ones (open, close, stat, fstat, truncate,
 * ftruncate, read, write). The names ending in "Sync" come in through the String-returning invoke
 * and get their answer as its return value. Every other name comes through the callback invoke,
 * where the handler reports through the given ICallback. Activity results are passed on to
 * fileHandler after the base class has seen them.
 */
package com.syvonix.lib.applet.api.file

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class FileApi(
    context: Context,
    apiListener: ApiListener
) : SyncApi(context) {

    /**
     * Receives this FileApi itself as well as the context and listener, and is the only handler
     * that gets activity results.
     */
    private val fileHandler = FileModuleHandler(context, this, apiListener)
    /**
     * Holds the descriptor-based operations; it is given the context and listener but not this
     * FileApi.
     */
    private val descriptorHandler = FileSystemManager(context, apiListener)

    /**
     * Each of the 47 names declared in the companion appears here once, and each is routed by
     * exactly one of the two invoke overloads: the 19 names ending in Sync by the String one, the
     * other 28 by the callback one. A name added here but missing from the matching when block
     * gets null or onFail.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            API_SAVE_FILE,
            API_REMOVE_SAVED_FILE,
            API_GET_FILE_INFO,
            API_GET_SAVED_FILE_LIST,
            API_GET_SAVED_FILE_INFO,
            API_OPEN_DOCUMENT,

            API_CHOOSE_MESSAGE_FILE,
            API_FILE_TO_BASE64,

            API_FS_WRITE_FILE_SYNC,
            API_FS_WRITE_FILE,
            API_FS_READ_FILE_SYNC,
            API_FS_READ_FILE,
            API_FS_ACCESS,
            API_FS_ACCESS_SYNC,
            API_FS_APPEND_FILE,
            API_FS_APPEND_FILE_SYNC,
            API_FS_MKDIR,
            API_FS_MKDIR_SYNC,
            API_FS_RMDIR,
            API_FS_RMDIR_SYNC,
            API_FS_RENAME,
            API_FS_RENAME_SYNC,
            API_FS_COPY_FILE,
            API_FS_COPY_FILE_SYNC,
            API_FS_READdIR,
            API_FS_READDIR_SYNC,
            API_FS_READ_ZIP_ENTRY,
            API_FS_SAVE_FILE_SYNC,
            API_FS_UNLINK,
            API_FS_UNLINK_SYNC,
            API_FS_UNZIP,

            API_FS_OPEN,
            API_FS_OPEN_SYNC,
            API_FS_CLOSE,
            API_FS_CLOSE_SYNC,
            API_FS_STAT,
            API_FS_STAT_SYNC,
            API_FS_FSTAT,
            API_FS_FSTAT_SYNC,
            API_FS_TRUNCATE,
            API_FS_TRUNCATE_SYNC,
            API_FS_FTRUNCATE,
            API_FS_FTRUNCATE_SYNC,
            API_FS_WRITE,
            API_FS_WRITE_SYNC,
            API_FS_READ,
            API_FS_READ_SYNC
        )
    }

    /**
     * Returns the handler's String result unchanged. Any name not matched below, including an
     * async name such as "readFile", reaches the final return and yields null.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        // Logs the event and the full param object under the "FileModule" tag before any dispatch,
        // so both the sync and the async path are traced.
        FinAppTrace.d("FileModule", "invoke(sync) event=$event param=$param")
        when (event) {

            // Path-based sync calls pass the event name on with param, so the handler gets the
            // same name that was dispatched.
            API_FS_WRITE_FILE_SYNC -> return fileHandler.writeFileSync(event, param)
            API_FS_READ_FILE_SYNC -> return fileHandler.readFileSync(event, param)
            API_FS_APPEND_FILE_SYNC -> return fileHandler.appendFileSync(event, param)
            API_FS_MKDIR_SYNC -> return fileHandler.makeDirSync(event, param)
            API_FS_RMDIR_SYNC -> return fileHandler.removeDirSync(event, param)
            API_FS_RENAME_SYNC -> return fileHandler.renameFileSync(event, param)

            API_FS_READDIR_SYNC -> return fileHandler.readDirSync(event, param)
            API_FS_SAVE_FILE_SYNC -> return fileHandler.saveFileSync(event, param)

            API_FS_COPY_FILE_SYNC -> return fileHandler.copyFileSync(event, param)
            API_FS_ACCESS_SYNC -> return fileHandler.accessFileSync(event, param)
            API_FS_UNLINK_SYNC -> return fileHandler.unlinkFileSync(event, param)

            // Descriptor-style sync calls go to FileSystemManager instead of fileHandler.
            API_FS_OPEN_SYNC -> return descriptorHandler.openSync(event, param)
            API_FS_CLOSE_SYNC -> return descriptorHandler.closeSync(event, param)
            API_FS_STAT_SYNC -> return descriptorHandler.statSync(event, param)
            API_FS_FSTAT_SYNC -> return descriptorHandler.fstatSync(event, param)
            API_FS_TRUNCATE_SYNC -> return descriptorHandler.truncateSync(event, param)
            API_FS_FTRUNCATE_SYNC -> return descriptorHandler.ftruncateSync(event, param)
            API_FS_WRITE_SYNC -> return descriptorHandler.writeSync(event, param)
            API_FS_READ_SYNC -> return descriptorHandler.readSync(event, param)

        }
        // Reached only when no branch above matched.
        return null
    }

    /**
     * The base class handles the result first, then fileHandler receives the same request code,
     * result code, data and callback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        super.onActivityResult(requestCode, resultCode, data, callback)
        fileHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    /**
     * Each matched branch returns straight after handing the callback to its handler, so the
     * trailing onFail runs only for unmatched names. For example, "readSync" sent down this path
     * fails here because it is routed only by the sync overload.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("FileModule", "invoke(async) event=$event param=$param")
        when (event) {
            API_SAVE_FILE -> return fileHandler.saveFile(event, param, callback)
            API_REMOVE_SAVED_FILE -> return fileHandler.removeSavedFile(event, param, callback)
            // This and the info, list, document and Base64 calls below do not receive the event
            // name, unlike the fs-style calls.
            API_GET_FILE_INFO -> return fileHandler.getFileInfo(param, callback)
            API_GET_SAVED_FILE_LIST -> return fileHandler.getSavedFileList(callback)
            API_GET_SAVED_FILE_INFO -> return fileHandler.getSavedFileInfo(param, callback)
            API_OPEN_DOCUMENT -> return fileHandler.openDocument(param, callback)

            API_FILE_TO_BASE64 -> return fileHandler.getFileBase64(param, callback)
            API_CHOOSE_MESSAGE_FILE -> return fileHandler.chooseMessageFile(event, param, callback)

            API_FS_WRITE_FILE -> return fileHandler.writeFileAsync(event, param, callback)
            API_FS_APPEND_FILE -> return fileHandler.appendFileAsync(event, param, callback)
            API_FS_MKDIR -> return fileHandler.makeDir(event, param, callback)
            API_FS_RMDIR -> return fileHandler.removeDir(event, param, callback)
            API_FS_RENAME -> return fileHandler.renameFile(event, param, callback)

            API_FS_READdIR -> return fileHandler.readDir(event, param, callback)

            API_FS_COPY_FILE -> return fileHandler.copyFile(event, param, callback)
            API_FS_ACCESS -> return fileHandler.accessFile(event, param, callback)
            API_FS_UNLINK -> return fileHandler.unlinkFile(event, param, callback)
            // Zip reading and unzipping have async forms only; there are no Sync names for them.
            API_FS_READ_ZIP_ENTRY -> return fileHandler.readZip(event, param, callback)
            API_FS_UNZIP -> return fileHandler.unzipFile(event, param, callback)
            API_FS_READ_FILE -> return fileHandler.readFile(event, param, callback)

            // The async descriptor calls mirror the sync ones above and go to the same
            // FileSystemManager instance.
            API_FS_OPEN -> return descriptorHandler.open(event, param, callback)
            API_FS_CLOSE -> return descriptorHandler.close(event, param, callback)
            API_FS_STAT -> return descriptorHandler.stat(event, param, callback)
            API_FS_FSTAT -> return descriptorHandler.fstat(event, param, callback)
            API_FS_TRUNCATE -> return descriptorHandler.truncate(event, param, callback)
            API_FS_FTRUNCATE -> return descriptorHandler.ftruncate(event, param, callback)
            API_FS_WRITE -> return descriptorHandler.write(event, param, callback)
            API_FS_READ -> return descriptorHandler.read(event, param, callback)

        }
        // Called with no arguments, so an unmatched event fails without an error message.
        callback.onFail()
    }

    /**
     * Bridge event names. The fs operations come in pairs that differ only by the Sync suffix, and
     * saveFileSync has no plain async twin here.
     */
    companion object {

        private const val API_SAVE_FILE = "saveFile"
        private const val API_REMOVE_SAVED_FILE = "removeSavedFile"
        private const val API_GET_FILE_INFO = "getFileInfo"
        private const val API_GET_SAVED_FILE_LIST = "getSavedFileList"
        private const val API_GET_SAVED_FILE_INFO = "getSavedFileInfo"
        private const val API_OPEN_DOCUMENT = "openDocument"
        private const val API_CHOOSE_MESSAGE_FILE = "chooseMessageFile"
        private const val API_FILE_TO_BASE64 = "fileToBase64"

        private const val API_FS_WRITE_FILE_SYNC = "writeFileSync"
        private const val API_FS_WRITE_FILE = "writeFile"
        private const val API_FS_READ_FILE_SYNC = "readFileSync"
        private const val API_FS_READ_FILE = "readFile"
        private const val API_FS_ACCESS = "access"
        private const val API_FS_ACCESS_SYNC = "accessSync"
        private const val API_FS_APPEND_FILE = "appendFile"
        private const val API_FS_APPEND_FILE_SYNC = "appendFileSync"
        private const val API_FS_MKDIR = "mkdir"
        private const val API_FS_MKDIR_SYNC = "mkdirSync"
        private const val API_FS_RMDIR = "rmdir"
        private const val API_FS_RMDIR_SYNC = "rmdirSync"
        private const val API_FS_RENAME = "rename"
        private const val API_FS_RENAME_SYNC = "renameSync"
        private const val API_FS_COPY_FILE = "copyFile"
        private const val API_FS_COPY_FILE_SYNC = "copyFileSync"
        private const val API_FS_READdIR = "readdir"
        private const val API_FS_READDIR_SYNC = "readdirSync"
        private const val API_FS_READ_ZIP_ENTRY = "readZipEntry"
        private const val API_FS_SAVE_FILE_SYNC = "saveFileSync"
        private const val API_FS_UNLINK = "unlink"
        private const val API_FS_UNLINK_SYNC = "unlinkSync"
        private const val API_FS_UNZIP = "unzip"

        private const val API_FS_OPEN = "open"
        private const val API_FS_OPEN_SYNC = "openSync"
        private const val API_FS_CLOSE = "close"
        private const val API_FS_CLOSE_SYNC = "closeSync"
        private const val API_FS_STAT = "stat"
        private const val API_FS_STAT_SYNC = "statSync"
        private const val API_FS_FSTAT = "fstat"
        private const val API_FS_FSTAT_SYNC = "fstatSync"
        private const val API_FS_TRUNCATE = "truncate"
        private const val API_FS_TRUNCATE_SYNC = "truncateSync"
        private const val API_FS_FTRUNCATE = "ftruncate"
        private const val API_FS_FTRUNCATE_SYNC = "ftruncateSync"
        private const val API_FS_WRITE = "write"
        private const val API_FS_WRITE_SYNC = "writeSync"
        private const val API_FS_READ = "read"
        private const val API_FS_READ_SYNC = "readSync"

    }

}
