// Stand-in for android-youtubeExtractor's at.huber.youtubeExtractor.YtFile (not served): one format of a video.
package at.huber.youtubeExtractor

class YtFile(val itag: Int, val url: String)
