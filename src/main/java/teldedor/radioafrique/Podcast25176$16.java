package teldedor.radioafrique;

/**
 * Fills the owner's track-info fields for one audio item once metadata arrives, then shows dialog
 * 2 and logs an analytics event. Title and description always come from the item. Artist, album
 * and year come from the metadata, or become empty strings when it is null.
 */
final class Podcast25176$16 implements MetadataCallback {
    final AudioItem val$item;
    final Podcast25176 this$0;

    Podcast25176$16(Podcast25176 paramPodcast25176, AudioItem paramAudioItem) {
        this.this$0 = paramPodcast25176;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata paramMediaMetadata) {
        this.this$0.removeDialog(3);
        Podcast25176.access$4700(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if ((paramMediaMetadata != null)) {
            this.this$0.trackArtist = paramMediaMetadata.artist;
            this.this$0.trackAlbum = paramMediaMetadata.album;
            this.this$0.trackYear = paramMediaMetadata.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The shoutcast field is cleared on both paths, so no value from an earlier item is kept.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Podcast25176.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        Podcast25176.access$4900(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
