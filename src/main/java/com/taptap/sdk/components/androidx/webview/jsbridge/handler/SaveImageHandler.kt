/*
 * Receives images that a web page sends over the JS bridge, writes each one to a private app
 * directory, and can also copy it into the shared Pictures/TapSDK album. handle decodes the
 * request and runs the chunk work on the IO dispatcher. saveImage writes the local file first,
 * then goes through the permission steps only when the chunk asks for an album save. Permission
 * comes from an injected requester function or, failing that, from a launcher whose callback
 * completes the shared permissionResult. The two chunk maps are shared with the timeout cleanup
 * and the full cleanup.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.taptap.sdk.components.androidx.webview.jsbridge.JSContext
import com.taptap.sdk.components.androidx.webview.jsbridge.JSHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.ImageChunk
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.SaveImageRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.ImageSaveStatusData
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.kit.internal.json.TapJson
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * 处理 JS 发送的图片分片，保存到本地并可选保存到相册
 */
class SaveImageHandler(
    override val action: String,
    override val context: Context,
) : JSHandler {

    companion object {
        private const val TAG = "SaveImageHandler"
        
        /**
         * 图片分片超时清理时间（5分钟）
         */
        private const val CHUNK_TIMEOUT_MS = 5 * 60 * 1000L
    }

    // 存储正在接收的图片分片
    internal val imageChunks = ConcurrentHashMap<String, ImageChunk>()
    /**
     * Keyed by the same imageId as imageChunks. cleanupTimeoutChunks reads it to find expired
     * uploads and then removes the entry from both maps.
     */
    internal val imageStartTimes = ConcurrentHashMap<String, Long>()
    
    // 权限请求相关
    private var permissionLauncher: ActivityResultLauncher<String>? = null
    /**
     * The field is replaced before every launcher request, so a launcher callback completes
     * whichever deferred is current. A second complete on an already finished deferred has no
     * effect.
     */
    internal var permissionResult = CompletableDeferred<Boolean>()

    // 串行化通过启动器的权限请求
    private val permissionMutex = Mutex()
    
    // 权限请求方式
    private var permissionRequester: (suspend (String) -> Boolean)? = null

    /**
     * 设置权限请求启动器
     * @param launcher 权限请求启动器
     */
    fun setPermissionLauncher(launcher: ActivityResultLauncher<String>) {
        // Used only when no requester has been set, because requestStoragePermission checks the
        // requester first.
        permissionLauncher = launcher
    }

    /**
     * 设置权限请求函数
     * @param requester 权限请求函数，参数为权限字符串，返回是否授权成功
     */
    fun setPermissionRequester(requester: suspend (String) -> Boolean) {
        permissionRequester = requester
    }

    /**
     * 创建权限请求启动器（FragmentActivity）
     * @param activity FragmentActivity 实例
     * @return ActivityResultLauncher 权限请求启动器
     */
    fun createPermissionLauncher(activity: FragmentActivity): ActivityResultLauncher<String> {
        // AndroidX requires this registration before the activity reaches STARTED. The callback
        // completes the current permissionResult with the user's choice.
        return activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            permissionResult.complete(isGranted)
        }
    }

    /**
     * 创建权限请求启动器（Fragment）
     * @param fragment Fragment 实例
     * @return ActivityResultLauncher 权限请求启动器
     */
    fun createPermissionLauncher(fragment: Fragment): ActivityResultLauncher<String> {
        return fragment.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            permissionResult.complete(isGranted)
        }
    }

    /**
     * The true response only means the request was handled. The outcome for each image is carried
     * by ImageSaveStatusData. Malformed JSON throws out of decodeFromString before any work is
     * done.
     */
    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        val saveImageRequest = TapJson.json.decodeFromString<SaveImageRequest>(request.data)

        // 处理图片分片逻辑
        processImageChunk(request.jsContext, saveImageRequest)
        return JS2NativeResponse(true)
    }

    /**
     * 处理图片分片
     */
    private suspend fun processImageChunk(jsContext: JSContext, bridgeRequest: SaveImageRequest) {
        // Decoding and file writes block, so they run on IO rather than the caller's dispatcher.
        withContext(Dispatchers.IO) {
            processImageChunkWork(bridgeRequest, this@SaveImageHandler, jsContext)
        }
    }

    /**
     * 保存图片到本地，并按需保存到相册
     */
    internal suspend fun saveImage(
        imageChunk: ImageChunk,
        imageId: String
    ): ImageSaveStatusData {
        // Any failure here, including a rejected id, yields (imageId, false, false). Album errors
        // are caught inside saveToAlbumWithPermission, so they never undo a successful local save.
        return try {
            // 创建图片文件
            val localFile = createImageFile(context, imageId, "jpg")
            // 解码图片数据
            imageChunk.decodeToFile(localFile)
            Log.d(TAG, "本地保存成功: ${localFile.absolutePath}")

            // 保存到相册
            val albumSaveSuccess = if (imageChunk.saveAlbum) {
                saveToAlbumWithPermission(localFile)
            } else {
                false
            }

            // For example, if the local write succeeds but permission is denied, the status is
            // (imageId, true, false).
            ImageSaveStatusData(imageId, true, albumSaveSuccess)
        } catch (e: Exception) {
            Log.e(TAG, "图片保存失败: $imageId", e)
            ImageSaveStatusData(imageId, false, false)
        }
    }

    /**
     * 保存到相册（带权限检查和请求）
     */
    private suspend fun saveToAlbumWithPermission(outputFile: File): Boolean {
        return try {
            // Android Q+ 不需要传统存储权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || hasStoragePermission()) {
                saveToAlbum(outputFile)
                Log.d(TAG, "相册保存成功")
                true
            } else {
                // 请求存储权限
                val hasPermission = requestStoragePermission()
                if (hasPermission) {
                    saveToAlbum(outputFile)
                    Log.d(TAG, "权限获取后，相册保存成功")
                    true
                } else {
                    Log.w(TAG, "存储权限被拒绝，无法保存到相册")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "相册保存失败", e)
            false
        }
    }

    /**
     * 检查存储权限
     */
    private fun hasStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 请求存储权限
     */
    private suspend fun requestStoragePermission(): Boolean {
        // 优先使用外部设置的权限请求函数
        permissionRequester?.let { requester ->
            return withContext(Dispatchers.Main) {
                // The return inside let leaves the whole function, so the launcher path is skipped
                // whenever a requester exists.
                requester(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        
        // 使用 ActivityResultLauncher 请求权限
        val launcher = permissionLauncher
        // With neither a requester nor a launcher, the album save simply reports false.
        if (launcher == null) {
            Log.e(TAG, "权限启动器未设置，无法请求权限")
            return false
        }

        // The mutex lets only one launch wait on permissionResult at a time. Without it, a second
        // request would replace the deferred and leave the first caller awaiting an instance that
        // nobody completes.
        return permissionMutex.withLock {
            // 重置权限结果
            permissionResult = CompletableDeferred()

            // 在主线程启动权限请求
            withContext(Dispatchers.Main) {
                // await suspends the main-thread coroutine without blocking it, until the
                // registered callback delivers the result.
                launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                // 等待权限结果
                permissionResult.await()
            }
        }
    }

    /**
     * 通知图片保存结果到js
     */
     internal suspend fun notifyImageSaveResult(
        jsContext: JSContext,
        result: ImageSaveStatusData
    ) {
        // Switches to the main thread before sending the result, whatever dispatcher the caller
        // was on.
        withContext(Dispatchers.Main) {
            sendImageSaveResult(result, jsContext)
        }
    }

    /**
     * 创建图片文件
     */
    private fun createImageFile(context: Context, imageId: String, fileExtension: String): File {
        // getDir creates the directory if it is missing; the mkdirs call covers the case where it
        // still does not exist.
        val directory = context.getDir("web_images", Context.MODE_PRIVATE)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val file = File(directory, "$imageId.$fileExtension")
        val baseDir = directory.canonicalFile
        // Ids that resolve outside the directory are rejected. For example, "../x" canonicalizes
        // to the parent directory and throws. Appending the separator also stops a sibling such as
        // "web_images2" from matching the prefix. saveImage catches the exception.
        if (!file.canonicalPath.startsWith(baseDir.path + File.separator)) {
            throw IllegalArgumentException("Invalid image id: $imageId")
        }
        return file
    }

    /**
     * 保存图片到相册
     */
    private fun saveToAlbum(imageFile: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android Q+ 使用MediaStore API
            saveToAlbumAndroidQAbove(imageFile)
        } else {
            // Android Q以下使用传统方式
            saveToAlbumLegacy(imageFile)
        }
    }

    /**
     * Android Q+ 保存方式
     */
    private fun saveToAlbumAndroidQAbove(imageFile: File) {
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "TapSDK_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.IS_PENDING, 1)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TapSDK")
        }

        val contentResolver = context.contentResolver
        val uri = contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues
        ) ?: throw RuntimeException("无法创建 MediaStore 条目")

        try {
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                val fileInputStream = imageFile.inputStream()
                fileInputStream.use { it.copyTo(outputStream) }
            } ?: throw RuntimeException("无法打开输出流")

            contentValues.clear()
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
            contentResolver.update(uri, contentValues, null, null)

            Log.d(TAG, "Android Q+ 保存成功: $uri")
        } catch (e: Exception) {
            // Removes the half-written pending entry, then rethrows so saveToAlbumWithPermission
            // reports false.
            contentResolver.delete(uri, null, null)
            throw e
        }
    }

    /**
     * 传统Android保存方式
     */
    private fun saveToAlbumLegacy(imageFile: File) {
        val picturesDir =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TapSDK")
        if (!picturesDir.exists()) {
            picturesDir.mkdirs()
        }

        // The file is named by the current millisecond. Because copyTo is called with overwrite
        // true, a second save in the same millisecond replaces the first.
        val destinationFile = File(picturesDir, "TapSDK_${System.currentTimeMillis()}.jpg")
        imageFile.copyTo(destinationFile, true)

        // 通知媒体扫描器更新
        mediaScan(destinationFile.absolutePath)

        Log.d(TAG, "Legacy 保存成功: ${destinationFile.absolutePath}")
    }

    /**
     * 媒体扫描
     */
    private fun mediaScan(path: String) {
        // Below Q the file is written straight to public storage, so this broadcast is what asks
        // the media scanner to index it for gallery apps.
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val uri = Uri.fromFile(File(path))
        mediaScanIntent.data = uri
        context.sendBroadcast(mediaScanIntent)
    }

    /**
     * 清理超时的图片分片
     */
    internal fun cleanupTimeoutChunks() {
        // Ids are collected first and removed in a second pass, so neither map changes while it is
        // being iterated. For example, an entry started at 0 is removed at time 300001, but kept
        // at exactly 300000, because the comparison is strictly greater.
        val currentTime = System.currentTimeMillis()
        val timeoutImageIds = mutableListOf<String>()

        synchronized(imageStartTimes) {
            imageStartTimes.forEach { (imageId, startTime) ->
                if (currentTime - startTime > CHUNK_TIMEOUT_MS) {
                    timeoutImageIds.add(imageId)
                }
            }
        }

        timeoutImageIds.forEach { imageId ->
            synchronized(imageChunks) {
                imageChunks.remove(imageId)
            }
            synchronized(imageStartTimes) {
                imageStartTimes.remove(imageId)
            }
            Log.w(TAG, "清理超时图片分片: $imageId (超时${CHUNK_TIMEOUT_MS}ms)")
        }
    }

    /**
     * 清理内存资源
     */
    fun cleanup() {
        // The count is read and the map cleared inside one lock, so the logged size matches what
        // was dropped.
        val size = synchronized(imageChunks) {
            val size = imageChunks.size
            imageChunks.clear()
            size
        }
        synchronized(imageStartTimes) {
            imageStartTimes.clear()
        }
        if (size > 0) {
            Log.i(TAG, "清理了 $size 个未完成的图片分片")
        }
    }
}
