package teldedor.radioafrique;

/**
 * Fallback for one audio item, logged under an error label. It dismisses dialog 3, fills the
 * owner's track-info with only the item's title and description, blanks the other fields and shows
 * dialog 2.
 */
final class Podcast9946$17 implements Runnable {
    final AudioItem val$item;
    final Podcast9946 this$0;

    Podcast9946$17(Podcast9946 paramPodcast9946, AudioItem paramAudioItem) {
        this.this$0 = paramPodcast9946;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast9946.access$4700(this.this$0);
        // Unlike the metadata callback, this path calls access$4900 before the fields are filled.
        Podcast9946.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast9946.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
