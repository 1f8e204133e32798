package teldedor.radioafrique;

/**
 * Fills the owner's track-info fields for one audio item once metadata arrives, then shows dialog
 * 2 and logs an analytics event. Title and description always come from the item. Artist, album
 * and year come from the metadata, or become empty strings when it is null.
 */
final class Podcast9946$16 implements MetadataCallback {
    final AudioItem val$item;
    final Podcast9946 this$0;

    Podcast9946$16(Podcast9946 paramPodcast9946, AudioItem paramAudioItem) {
        this.this$0 = paramPodcast9946;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata paramMediaMetadata) {
        this.this$0.removeDialog(3);
        Podcast9946.access$4700(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (paramMediaMetadata != null) {
            this.this$0.trackInfoArtist = paramMediaMetadata.artist;
            this.this$0.trackInfoAlbum = paramMediaMetadata.album;
            this.this$0.trackInfoYear = paramMediaMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths, so no value from an earlier item is kept.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast9946.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        Podcast9946.access$4900(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
