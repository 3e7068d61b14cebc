/*
 * Opens the system picker for files of any type, with multiple selection allowed, and turns each
 * returned URI into a file-system path plus an object holding path, name, MIME type and size.
 * fileSlect checks storage permission through checkSelfPermission, starts the picker, and
 * registers a result listener that removes itself on its first callback. handleSelectedFiles
 * resolves each URI with handleFileUrl. That function picks a branch by document-provider
 * authority or URI scheme: it builds an external-storage path, queries the data column with
 * getDataColumn, or on Android 10 and later copies the content into the app's external cache with
 * saveFileFromUri. fileSlectByJs adapts the JSON-object options to InfoOptions.
 */
package uts.sdk.modules.hdFilePicker

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileUtils
import android.provider.DocumentsContract
import android.provider.MediaStore

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.split
import io.dcloud.uts.toFixed

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Results reach options.success as an object with data (the array of file items), message and code
 * 200. options.fail gets code 500 when there is no app context or permission is not yet held.
 */
fun fileSlect(options: InfoOptions) {
    // The result listener compares incoming results against this code.
    val REQUEST_CODE = 110
    val mContext = UTSAndroid.getAppContext()
    // A first call without permission goes straight to fail and asks for it; once the user allows
    // it, fileSlect runs again and the picker opens.
    val hasPermission = checkSelfPermission { fileSlect(options) };
    if(mContext!= null && hasPermission){
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType("*/*")
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        UTSAndroid.getUniActivity()?.startActivityForResult(
            intent,
            REQUEST_CODE
        )
        // The listener is registered right after the picker starts, so each call to fileSlect sets
        // up its own.
        UTSAndroid.onAppActivityResult( fun(
            requestCode ,
            resultCode ,
            data:Intent?) {
            // Deregistering before the request-code check makes the listener fire once, whatever
            // result arrives first.
            UTSAndroid.offAppActivityResult();
            if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // With several files picked the URIs come in clipData; with one, usually only
                    // getData is set, so getData is read only when there is no clipData.
                    val clipData: ClipData? = data.getClipData()
                    val fileData: Uri? = data.getData()
                    console.log("文件选择器：【clipData】",clipData)
                    console.log("文件选择器：【fileData】",fileData)
                    // Items are pushed in the order the picker returned them.
                    val fileArr:UTSArray<UTSJSONObject> = UTSArray()
                    if (clipData != null) {
                        var i = 0
                        while (i < clipData.getItemCount()) {
                            val item = clipData.getItemAt(i)
                            val fileUri: Uri? = item.getUri()
                            try {
                                val nItem = handleSelectedFiles(
                                    mContext,
                                    fileUri!!,
                                    options
                                )
                                fileArr.push(nItem)
                            } catch (e:Exception){
                                console.error("handleSelectedFiles-error",e)
                            }
                            i++
                        }
                    }
                    // As in the clipData loop, a file that cannot be resolved or read is left out.
                    if (clipData == null && fileData != null) {
                        try {
                            val nItem = handleSelectedFiles(
                                mContext,
                                fileData,
                                options
                            )
                            fileArr.push(nItem)
                        } catch (e:Exception){
                            console.error("handleSelectedFiles-error",e)
                        }
                    }
                    // success is called even when fileArr is empty, for example when every picked
                    // file failed to resolve.
                    options.success?.invoke(
                        _uO(
                            "data" to fileArr,
                            "message" to "success",
                            "code" to 200
                        )
                    )
                }
            }
        })
    } else {
        options.fail?.invoke(_uO(
            "message" to "fileselect:fail、请检查权限问题",
            "code" to 500
        ))
    }
}

/**
 * 文件大小
 */
fun handleFileSize(size: Number):String {
    // Thresholds are binary powers. For example, 1536 falls in the KB branch: 1536/1024 = 1.5,
    // giving "1.50KB"; 1048576 gives "1.00MB".
    when {
        numberEquals(size, 0) -> {
            return "0B";
        }
        // Sizes under 1024 are printed without decimals, so 512 becomes "512B".
        size < 1024 -> {
            return size + "B";
        }
        size < 1024 * 1024 ->  {
            return (size/1024).toFixed(2) + "KB";
        }
        size < 1024 * 1024 * 1024 -> {
            return (size/(1024 * 1024)).toFixed(2) + "MB";
        }
        else -> {
            return (size/(1024 * 1024 * 1024)).toFixed(2) + "GB";
        }
    }
}

/**
 * The path comes from handleFileUrl, the size from the opened stream, and the MIME type from the
 * content resolver for the original URI, not the path.
 */
fun handleSelectedFiles(mContext: Context, fileUri:Uri,options: InfoOptions):UTSJSONObject {
    val filePath:String = handleFileUrl(mContext, fileUri)
    val inputStream = FileInputStream(filePath)
    // available() on a freshly opened FileInputStream is used as the byte count that feeds both
    // fileSize and size.
    val size = inputStream.available()
    inputStream.close()
    val file = File(filePath)
    var item:UTSJSONObject?;
    val type = mContext.getContentResolver().getType(fileUri)
    if (file.exists()) {
        item = _uO(
            "filePath" to file.toString(),
            "fileName" to file.getName(),
            "fileType" to (type ?: "Unknown"),
            "fileSize" to handleFileSize(size),
            "size" to size
        )
    } else {
        // The null item then fails the cast below, so the caller's catch drops this file from the
        // result array.
        options.fail?.invoke(_uO(
            "message" to "fileselect:fail",
            "code" to 500
        ))
        item = null;
    }
        return item as UTSJSONObject;
}

/**
 * For an external-storage document, the id "primary:Download/a.pdf" splits into ["primary",
 * "Download/a.pdf"] and maps under the primary external storage directory. Another volume id X
 * gives "/storage/X/" plus the rest.
 */
fun handleFileUrl(context: Context, uri: Uri): String {
    // True from API 29 (Q), where these providers are read by copying the content instead of
    // querying a path.
    val needsCopy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    if (DocumentsContract.isDocumentUri(context, uri)) {
        when {
            isExternalStorageDocument(uri) -> {
                val docId:String = DocumentsContract.getDocumentId(uri)
                val split:UTSArray<String> = docId.split(":")
                console.log(docId,split)
                if ("primary".equals(split.get(0)!!)) {
                    return Environment.getExternalStorageDirectory().absolutePath + "/" + split.get(1)!!
                } else {
                    //非当前手机
                    return "/storage/" +  split.get(0)!! + "/" + split.get(1)!!;
                }
            }
            isDownloadsDocument(uri) -> {
                if (needsCopy) {
                    return saveFileFromUri(context, uri)
                }
                val id = DocumentsContract.getDocumentId(uri)
                // id.toLong() throws on a non-numeric id; the caller's catch then skips the file.
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"),
                    id.toLong()
                )
                return getDataColumn(context, contentUri, null, null)
            }
            isMediaDocument(uri) -> {
                val docId:String = DocumentsContract.getDocumentId(uri)
                val split:UTSArray<String> = docId.split(":")
                // Media document ids have the form "type:id", so "image:42" selects row _id 42 of
                // the Images table.
                val type = split.get(0)!!
                var contentUri: Uri? = null
                when {
                    "image".equals(type) -> {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }
                    "video".equals(type) -> {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    }
                    "audio".equals(type) -> {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }
                    "document".equals(type) -> {
                        if (needsCopy) {
                            return saveFileFromUri(context, uri)
                        }
                        // Below Q a "document" media entry resolves to an empty path.
                        return ""
                    }
                }
                val selectionArgs = _uA(
                    split[1]!!
                )
                if (contentUri != null) {
                    return getDataColumn(
                        context,
                        contentUri,
                        "_id=?",
                        selectionArgs
                    )
                }
            }
        }
    } else {
        // Non-document URIs: content URIs are queried for their data column, and file URIs give
        // their path directly.
        when {
            "content".equals(uri.getScheme()) -> {
                return getDataColumn(context, uri, null, null)
            }
            "file".equals(uri.getScheme()) -> {
                return uri.getPath() as String
            }
        }
    }
    // Reached for an unknown authority or scheme, or an unrecognised media type.
    return ""
}

fun isExternalStorageDocument(uri: Uri): Boolean {
    return "com.android.externalstorage.documents" == uri.getAuthority()
}

fun isDownloadsDocument(uri: Uri): Boolean {
    return "com.android.providers.downloads.documents" == uri.getAuthority()
}

fun isMediaDocument(uri: Uri): Boolean {
    return "com.android.providers.media.documents" == uri.getAuthority()
}

/**
 * Reads the DATA column of the first row only. A null cursor, no rows, a null value or any thrown
 * error all end in "".
 */
fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: UTSArray<String>?): String {
    var path: String? = null
    val projection = arrayOf(
        MediaStore.Files.FileColumns.DATA
    )
    var cursor: Cursor? = null
    try {
        cursor = context.getContentResolver().query(
            uri,
            projection,
            selection,
            selectionArgs?.toTypedArray(),
            null
        )
        if (cursor != null && cursor.moveToFirst()) {
            val column_index = cursor.getColumnIndexOrThrow(projection[0])
            path = cursor.getString(column_index)
        }
    } catch (e:Throwable) {
        console.log(e)
    } finally {
        // The return inside finally yields a result even after the catch has logged an error.
        cursor?.close()
            if (path == null){
                return ""
            } else {
                return path
            }
    }
}

/**
 * Gives the DISPLAY_NAME of the first row, or "" when there is no cursor or row.
 */
fun getFileName(context: Context, uri: Uri): String {
    val projection = arrayOf(
        MediaStore.Files.FileColumns.DISPLAY_NAME
    )
    val cursor = context.getContentResolver().query(
        uri,
        projection,
        null,
        null,
        null
    )
    if (cursor != null) {
        try {
            if (cursor.moveToFirst()) {
                // If the column is absent, the index is -1 and getString throws; the catch logs it
                // and the function returns "".
                val index = cursor.getColumnIndex(projection[0])
                return cursor.getString(index)
            }
        } catch (e:Throwable){
            console.error(e)
        } finally {
            cursor.close()
        }
    }
    return ""
}


/**
 * Copies the URI's content into a new folder in the external cache, named by the current time in
 * milliseconds, keeping the display name. Returns the copy's absolute path.
 */
fun saveFileFromUri(context: Context, uri: Uri): String {
    val contentResolver: ContentResolver = context.getContentResolver()
    val cursor = contentResolver.query(
        uri,
        null,
        null,
        null,
        null
    )
    // use closes this probe cursor after checking that the URI has at least one row.
    if (cursor != null && cursor.use { it.moveToFirst() }) {
        val displayName = getFileName(context, uri)
        try {
            val inputStream = contentResolver.openInputStream(uri)
            if (inputStream != null) {
                val file = File(context.getExternalCacheDir()?.getAbsolutePath() + '/' + System.currentTimeMillis())
                if (!file.exists()) file.mkdir()
                // getName keeps only the last segment of the display name, so any directory parts
                // in it are dropped.
                val destinationFile = File(file.path, File(displayName).getName())
                // Rejects any name that does not resolve inside the new folder. For example, ".."
                // resolves to the cache directory itself and returns "".
                if (!destinationFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                    inputStream.close()
                    return ""
                }
                val fileOutputStream = FileOutputStream(destinationFile)
                // android.os.FileUtils.copy needs API 29; callers reach this function only when
                // needsCopy is true.
                FileUtils.copy(inputStream, fileOutputStream)
                fileOutputStream.close()
                inputStream.close()
                return destinationFile.absolutePath
            }
        } catch (e:Throwable){
            console.log(e)
        }
    }
    // Returned when the URI has no row, the stream is null, or the copy throws.
    return ""
}

// 动态申请权限
// From Android 13 the system picker needs no storage permission.
fun checkSelfPermission(onGranted: (() -> Unit)? = null):Boolean {
    // Returns true at once on API 33 and later or when the permission is already granted.
    // Otherwise it asks for READ_EXTERNAL_STORAGE and returns false.
    val PERMISSIONS_REQUEST_CODE = 1
    var hasPermission = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(UTSAndroid.getUniActivity()!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        hasPermission = true
    } else {
        ActivityCompat.requestPermissions(UTSAndroid.getUniActivity()!!, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_CODE)
    }
    // A listener is registered on every call, including when permission is already held.
    UTSAndroid.onAppActivityRequestPermissionsResult { requestCode, permissions, grantResults ->
        if (numberEquals(requestCode, PERMISSIONS_REQUEST_CODE)) {
            // One answer ends every request made so far; onGranted runs for a call that asked.
            UTSAndroid.offAppActivityRequestPermissionsResult()
            // Only the first result is checked, since only one permission is requested.
            if (grantResults.length > 0 && numberEquals(grantResults[0], PackageManager.PERMISSION_GRANTED)) {
                console.log("已获取的权限：" + permissions)
                if (!hasPermission) onGranted?.invoke()
                hasPermission = true
            } else {
                console.log("拒绝本次申请的权限：" + grantResults)
                hasPermission = false
            }
        }
    }
    return hasPermission
}

/**
 * Wraps each UTSCallback in a lambda that forwards the result object unchanged.
 */
fun fileSlectByJs(options: InfoOptionsJSONObject){
    fileSlect(InfoOptions(
        success = { res ->  options.success?.invoke(res)},
        fail = { res -> options.fail?.invoke(res)},
        complete = { res -> options.complete?.invoke(res)}
    ))
}
