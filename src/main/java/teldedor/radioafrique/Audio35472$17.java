/*
 * Fills the activity's track info fields from the captured item and the returned metadata, then
 * shows the track info dialog and logs an analytics event. A null metadata result blanks artist,
 * album and year instead of failing.
 */
package teldedor.radioafrique;

final class Audio35472$17 implements MetadataCallback {
    final Audio35472 activity;
    final AudioItem val$item;

    Audio35472$17(Audio35472 activity, AudioItem audioItem) {
        this.activity = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio35472.clearTrackInfo(this.activity);
        // Title and description always come from the item; only artist, album and year come from
        // metadata.
        this.activity.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.val$item.description;
        // Fields are set before the refresh so the dialog shows these values.
        Audio35472.refreshTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio35472.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
