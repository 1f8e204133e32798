/*
 * Forwards a resolved track to Audio35439.showTrackInfo for this item. Error codes -3 and -1 store
 * the returned string in lastBadHtml, and any other error is ignored.
 */
package teldedor.radioafrique;

final class Audio35439$16 implements MediaResolver.ResolveCallback {
   final Audio35439 outer;
   final AudioItem item;

   Audio35439$16(Audio35439 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onResolved(TrackInfo trackInfo) {
      this.outer.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String s, int i) {
      if(i == -3 || i == -1) {
         this.outer.lastBadHtml = s;
      }

   }
}
