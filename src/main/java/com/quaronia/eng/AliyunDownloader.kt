/*
 * Downloads a list of OSS object URLs into a local folder, running at most five transfers at a
 * time and reporting each result to a delegate. initOSSClient builds an STS-authenticated
 * OSSClient and then calls startDownload. startDownload queues the URLs in pendingUrls, and
 * startNextBatch pulls from the front of that queue while fewer than MAX_CONCURRENT_TASKS
 * DownloadService instances are active. Each URL is re-signed for 1800 seconds, and the signed
 * string is the key in both activeTaskList and retryCountMap. Success, failure and timeout
 * callbacks remove the finished task and start the next batch, or release all state once both the
 * pool and the queue are empty.
 */
package com.quaronia.eng

import android.content.Context
import android.net.Uri
import android.util.Log
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AliyunDownloader(private val context: Context, private var delegate: AliyunDownloaderDelegate? = null) {
    private var ossClient: OSSClient? = null
    private var bucketName: String = ""
    /**
     * Replaced with a fresh scope after every cancel in cleanupResources and destroy, so later
     * updateOnMainThread calls still run while blocks queued before the cancel are dropped.
     */
    private var mainScope :CoroutineScope = MainScope()

    // 任务池管理，Key为预签名URL
    private val pendingUrls = mutableListOf<String>()
    /**
     * Starts at 1 when a task is created and rises by one on each timeout.
     */
    private val retryCountMap = mutableMapOf<String, Int>()//记录下载任务的重试次数 <任务Key, 重试次数int>
    private val activeTaskList= mutableMapOf<String, DownloadService>()//活跃线程池容器 <任务Key, DownloadService>

    // 主线程快速回调
    private fun updateOnMainThread(block: () -> Unit) {
        // Each block runs as its own coroutine on the main dispatcher, after the caller returns
        // rather than inline.
        mainScope.launch { block() }
    }
    private fun setDownloadOperation(url: String, filePath: String) {
        try {
            val uri = Uri.parse(url)
            // 清理URL中的查询参数
            val cleanURL = uri.buildUpon().clearQuery().build().toString()
            val ossObjectKey = uri.path?.removePrefix("/")

            // The file name is the last path segment of the query-free URL, "b.mp3" in the
            // example, and the download first goes to "b.mp3.tmp". If the URL has no slash, the
            // whole clean URL is used as the name.
            val destinationFile = "$filePath/${cleanURL.substringAfterLast('/', cleanURL)}"
            val temporaryFile = "$filePath/${cleanURL.substringAfterLast('/', cleanURL)}.tmp"

            // 为每个URL都生成预签名URL并保存到DownloadRequest
            val presignedURL = ossClient?.presignConstrainedObjectURL(bucketName, ossObjectKey, 1800)

            // When ossClient is null no signed URL exists, so no request is built and the URL
            // never enters the pool.
            presignedURL?.let { presignedURLString ->
                val downloadRequest = DownloadRequest(
                    presignedURLString,
                    "",
                    temporaryFile,
                    destinationFile,
                    onFailure = { error ->
                        this@AliyunDownloader.updateOnMainThread {
                            delegate?.onDownloadFailed(error, presignedURLString)
                            // A failed task leaves the pool like a finished one, so the next one starts.
                            if (activeTaskList.remove(presignedURLString) != null) {
                                retryCountMap.remove(presignedURLString)
                                if (pendingUrls.isEmpty() && activeTaskList.isEmpty()) cleanupResources() else startNextBatch(filePath)
                            }
                        }
                    },onTimeout = {
                        val retryCount = retryCountMap[presignedURLString] ?: 1
                        if( retryCount >= 3 ){
                            // Stops every task and clears the queue, not only the task that timed
                            // out.
                            cancelTask()
                            this@AliyunDownloader.updateOnMainThread {
                                delegate?.onDownloadFailed("当前网络不佳，请检查网络", "error")
                            }
                        }else{
                            activeTaskList[presignedURLString]?.resume()

                            retryCountMap[presignedURLString] = retryCount+1
                        }
                    },
                    onSuccess = { isCacheAudio, audioPath ->
                        if (isCacheAudio) {
                            // An existing file at the destination is deleted first, so renameTo
                            // can move the temporary file onto that name. renameFile then reports
                            // completion or failure.
                            val file = File(destinationFile)
                            if (file.exists()) {
                                file.delete()
                            }
                            renameFile(audioPath, destinationFile)
                        }else{
                            this@AliyunDownloader.updateOnMainThread {
                                delegate?.onDownloadCompleted(audioPath)
                            }
                        }
                        
                        // 每次任务完成都检查是否需要启动下一批任务
                        this@AliyunDownloader.updateOnMainThread {
                            // The let skips the rest when the key is already gone, for example
                            // after cancelTask, so a late success does not start new work.
                            activeTaskList[presignedURLString]?.let { downloadService ->
                                downloadService.pause()
                                
                                // 直接移除已完成的任务
                                retryCountMap.remove(presignedURLString)
                                activeTaskList.remove(presignedURLString)
                                if (pendingUrls.isEmpty() && activeTaskList.isEmpty()) {
                                    cleanupResources()
                                }else{
                                    // 每完成一个任务就立即启动下一批任务，保持5个并发
                                    synchronized(this) {
                                        startNextBatch(filePath)
                                    }
                                }
                            }
                        }
                    }
                )

                // A signed string that is already active is ignored rather than downloaded twice.
                if (!activeTaskList.containsKey(presignedURLString)) {
                    val downloadService = DownloadService(downloadRequest)
                    activeTaskList[presignedURLString] = downloadService
                    retryCountMap[presignedURLString] = 1
                    downloadService.resume()
                }
            }
        } catch (e: Exception) {
            // Any exception from parsing or signing is reported with "error" in place of the URL,
            // and that URL is not retried.
            delegate?.onDownloadFailed("下载任务初始化失败", "error")
        }
    }

    // 清理资源
    private fun cleanupResources() {
        synchronized(this) {
            try {
                // 取消主协程作用域并重新创建
                mainScope.cancel()
                mainScope = MainScope()
                // 安全取消活跃任务
                activeTaskList.values.forEach { downloadService ->
                    try {
                        downloadService.cancel()
                    } catch (e: Exception) {
                        Log.e("AliyunDownloader", "取消任务失败: ${e.message}")
                    }
                }

                // 清理所有状态
                activeTaskList.clear()
                retryCountMap.clear()
                pendingUrls.clear()

                // 安全关闭 OSS 客户端
                ossClient?.let {
                    try {
                        // Only the reference is dropped; no close call is made on the client.
                        ossClient =null
                    } catch (e: Exception) {
                        Log.e("AliyunDownloader", "关闭 OSS 客户端失败: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e("AliyunDownloader", "清理资源时发生错误: ${e.message}")
            }
        }
    }
    
    // 主动释放资源
    fun destroy() {

        // Cancelling the scope first drops queued success callbacks, which would otherwise call
        // startNextBatch after the pool is cleared.
        mainScope.cancel()
        mainScope = MainScope()
        // 取消所有任务
        cancelTask()

    }

    
    private fun renameFile(oldPath: String, newPath: String) {
        val oldFile = File(oldPath)
        // A missing source or a source that is a directory is reported as a failure instead of a
        // rename.
        if (oldFile.exists() && !oldFile.isDirectory) {
            // 源文件存在且不是目录
            val newFile = File(newPath)
            this@AliyunDownloader.updateOnMainThread {
                val success = oldFile.renameTo(newFile)
                if (success) {
                    delegate?.onDownloadCompleted(newPath)
                } else {
                    delegate?.onDownloadFailed("文件重命名失败", "error")
                }
            }
        } else {
            this@AliyunDownloader.updateOnMainThread {
                delegate?.onDownloadFailed("本地无temp文件", "error")
            }
        }
    }

    private fun startDownload(downloadUrl: List<String>,  targetFolderPath:String) {

        // Both validation failures are reported straight away on the calling thread, and no state
        // is touched.
        if (downloadUrl.isEmpty()) {
            delegate?.onDownloadFailed("下载资源为空","error")
            return
        }

        if (targetFolderPath.isEmpty() || !File(targetFolderPath).exists()) {
            delegate?.onDownloadFailed("下载路劲不存在，请重试","error")
            return
        }

        // 清空之前的状态
        pendingUrls.clear()
        pendingUrls.addAll(downloadUrl)
        retryCountMap.clear()
        // Tasks left from an earlier run are cancelled before the new list starts.
        activeTaskList.values.forEach { it.cancel() }
        activeTaskList.clear()

        // 启动第一批任务
        startNextBatch(targetFolderPath)
    }
    
    private fun startNextBatch(targetFolderPath:String) {
        // 只有当活跃任务数量小于最大并发数且还有待下载URL时才启动新任务
        while (activeTaskList.size < MAX_CONCURRENT_TASKS && pendingUrls.isNotEmpty()) {
            // URLs are taken in the order they were given.
            val url = pendingUrls.firstOrNull() ?: break
            pendingUrls.removeAt(0)
            setDownloadOperation(url, targetFolderPath)
        }
    }
    
    fun cancelTask() {
        // 清空任务池和状态
        pendingUrls.clear()
        activeTaskList.values.forEach { downloadService ->
            downloadService.cancel()
        }
        activeTaskList.clear()
        retryCountMap.clear()
        // With the client gone, startNextBatch cannot sign URLs until initOSSClient runs again.
        ossClient = null
    }
    
    fun initOSSClient( info: OSSBasicInfo, urls: List<String>, bucketName: String?, folderPath:String) {
        // A null bucket falls back to BUCKET_NAME.
        this.bucketName = bucketName ?: BUCKET_NAME
        ossClient?.let {
            ossClient = null
        }
        //使用OSSClient需要创建ClientConfiguration和指定endpoint
        val conf = ClientConfiguration()
        // The SDK retries a request once, and both the connection and socket timeouts are 30
        // seconds.
        conf.maxErrorRetry = 1
        conf.connectionTimeout = 30 * 1000
        conf.socketTimeout = 30 * 1000
        conf.setMaxConcurrentRequest(MAX_CONCURRENT_TASKS)

        // 创建 OSSClient 实例
        // STS的凭证拿 AK SK Token
        val credentialProvider = OSSStsTokenCredentialProvider(
            info.accessKeyId,
            info.accessKeySecret,
            info.securityToken
        )

        try {
            val client = OSSClient(
                context,
                System.getProperty("oss.download.endpoint", ENDPOINT),
                credentialProvider,
                conf
            )

            client.setRegion("cn-shenzhen")
            ossClient = client
        } catch (e: Exception) {
            // If construction throws, ossClient stays null, so startDownload below creates no
            // tasks.
            Log.d("TAG", "鉴权失败: ${e.message}")
        }

        // 开始下载
        startDownload(urls, folderPath)
    }
    companion object {
        private const val BUCKET_NAME = "books-info"
        private const val ENDPOINT = "https://oss-cn-shenzhen.aliyuncs.com"
        private const val DEFAULT_DOMAIN = "http://book.example/"
        /**
         * Caps both the task pool and the SDK's concurrent request limit.
         */
        private const val MAX_CONCURRENT_TASKS = 5
    }
}
