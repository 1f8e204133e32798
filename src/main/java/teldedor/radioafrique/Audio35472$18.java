/*
 * Fallback that shows the track info dialog with only the item's title and description, leaves the
 * other fields blank, and logs the event under an error label.
 */
package teldedor.radioafrique;

final class Audio35472$18 implements Runnable {
    final Audio35472 activity;
    final AudioItem val$item;

    Audio35472$18(Audio35472 activity, AudioItem audioItem) {
        this.activity = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio35472.clearTrackInfo(this.activity);
        // Here the dialog is prepared before the fields are filled, while the metadata callback
        // prepares it after refreshing them.
        Audio35472.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.val$item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.val$item.description;
        Audio35472.refreshTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
