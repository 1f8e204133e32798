/*
 * Fills the outer activity's track-info fields for one item from MediaMetadata and shows dialog 2,
 * after removing dialog 3 and clearing earlier track-info state.
 */
package teldedor.radioafrique;

final class Audio35435$17 implements MetadataCallback {
   final Audio35435 outer;
   final AudioItem item;

   Audio35435$17(Audio35435 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(MediaMetadata mediaMetadata) {
      this.outer.removeDialog(3);
      Audio35435.clearTrackInfoState(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // Null metadata sets artist, album and year to empty strings rather than null, so the views
      // always get text.
      if(mediaMetadata != null) {
         this.outer.trackInfoArtist = mediaMetadata.artist;
         this.outer.trackInfoAlbum = mediaMetadata.album;
         this.outer.trackInfoYear = mediaMetadata.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio35435.refreshTrackInfoViews(this.outer);
      this.outer.showingTrackInfo = true;
      // The dialog is prepared here after the fields are set, whereas Audio35435$18 prepares it
      // first.
      Audio35435.prepareTrackInfoDialog(this.outer);
      this.outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
