/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast left empty; it follows the same steps as Audio35435$17 but without
 * metadata.
 */
package teldedor.radioafrique;

final class Audio35435$18 implements Runnable {
   final Audio35435 outer;
   final AudioItem item;

   Audio35435$18(Audio35435 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio35435.clearTrackInfoState(this.outer);
      Audio35435.prepareTrackInfoDialog(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio35435.refreshTrackInfoViews(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
      // This label is distinct from the MediaMetadata one, so analytics can count the two paths
      // apart.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
