// Stand-in for android-youtubeExtractor (at.huber.youtubeExtractor.YouTubeExtractor, not served):
// asks the stub API server (<api_base_url>youtube/<video id>) for the video's formats and answers
// onExtractionComplete on the main thread, with null on failure.
package at.huber.youtubeExtractor

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import com.calderel.kplayerbox.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs fetch on a plain thread and posts its result, or null on any failure, to the main thread;
 * unlike the library, parseDashManifest and includeWebM are ignored, and only a link with a v
 * query parameter works.
 */
abstract class YouTubeExtractor(context: Context) {

    private val baseUrl = context.getString(R.string.api_base_url)

    fun extract(youtubeLink: String, parseDashManifest: Boolean, includeWebM: Boolean) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            val result = runCatching { fetch(Uri.parse(youtubeLink).getQueryParameter("v")!!) }.getOrNull()
            main.post { onExtractionComplete(result?.first, result?.second) }
        }.start()
    }

    private fun fetch(videoId: String): Pair<SparseArray<YtFile>, VideoMeta> {
        val conn = URL(baseUrl + "youtube/" + videoId).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        val json = try {
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
        val files = SparseArray<YtFile>()
        val formats = json.getJSONArray("formats")
        for (i in 0 until formats.length()) {
            val format = formats.getJSONObject(i)
            files.put(format.getInt("itag"), YtFile(format.getInt("itag"), format.getString("url")))
        }
        return files to VideoMeta(json.optString("id", videoId), json.optString("title"))
    }

    protected abstract fun onExtractionComplete(ytFiles: SparseArray<YtFile>?, vMeta: VideoMeta?)
}
