package teldedor.radioafrique;

/**
 * Fallback for one audio item, logged under an error label. It dismisses dialog 3, fills the
 * owner's track-info with only the item's title and description, blanks the other fields and shows
 * dialog 2.
 */
final class Podcast25176$17 implements Runnable {
    final AudioItem val$item;
    final Podcast25176 this$0;

    Podcast25176$17(Podcast25176 paramPodcast25176, AudioItem paramAudioItem) {
        this.this$0 = paramPodcast25176;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast25176.access$4700(this.this$0);
        // Unlike the metadata callback, this path calls access$4900 before the fields are filled.
        Podcast25176.access$4900(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Podcast25176.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
