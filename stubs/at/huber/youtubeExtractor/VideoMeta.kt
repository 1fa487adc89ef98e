// Stand-in for android-youtubeExtractor's at.huber.youtubeExtractor.VideoMeta (not served).
package at.huber.youtubeExtractor

class VideoMeta(val videoId: String, val title: String)
