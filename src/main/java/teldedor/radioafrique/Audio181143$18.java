/*
 * Shows track info for an AudioItem without metadata: closes dialog 3, fills the track-info fields
 * with only the item's title and description, leaving artist, album, year and Shoutcast empty,
 * then shows dialog 2 and logs the AssetFileDescriptor error case to analytics.
 */
package teldedor.radioafrique;

final class Audio181143$18 implements Runnable {
    final Audio181143 outer;
    final AudioItem item;

    Audio181143$18(Audio181143 audio181143, AudioItem audioitem) {
        outer = audio181143;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio181143.access$5300(outer);
        Audio181143.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio181143.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
