/*
 * Once metadata for an AudioItem arrives, closes dialog 3, fills the outer object's track-info
 * fields from the item's title and description and the metadata's artist, album and year, then
 * shows dialog 2 and logs an analytics event. Null metadata leaves artist, album and year as empty
 * strings, and the Shoutcast field is set empty in either case.
 */
package teldedor.radioafrique;

final class Audio181143$17 implements MetadataCallback {
    final Audio181143 outer;
    final AudioItem item;

    Audio181143$17(Audio181143 audio181143, AudioItem audioitem) {
        outer = audio181143;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata paramMediaMetadata) {
        outer.removeDialog(3);
        Audio181143.access$5300(outer);
        outer.trackInfoTitle = this.item.title;
        if (paramMediaMetadata != null) {
            outer.trackInfoArtist = paramMediaMetadata.artist;
            outer.trackInfoAlbum = paramMediaMetadata.album;
            outer.trackInfoYear = paramMediaMetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio181143.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio181143.access$5500(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
