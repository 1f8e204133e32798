/*
 * Receives the resolver's answers for one audio item of a Podcast9946. Ready track data goes, with
 * that item, to the owner's access$2700, and a string that comes with result code -3 or -1 is kept
 * in lastBadTrackInfoHtml.
 */
package teldedor.radioafrique;

final class Podcast9946$15 implements MediaResolver.ResolveCallback {
    final AudioItem val$item;
    final Podcast9946 this$0;

    Podcast9946$15(Podcast9946 paramPodcast9946, AudioItem paramAudioItem) {
        this.this$0 = paramPodcast9946;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onDataReady(TrackInfo paramTrackInfo) {
        Podcast9946.access$2700(this.this$0, this.val$item, paramTrackInfo);
    }

    @Override
    public final void onFileResult(String paramString, int paramInt) {
        // Any other code leaves the stored string as it was.
        if ((-3 == paramInt) || (-1 == paramInt)) {
            this.this$0.lastBadTrackInfoHtml = paramString;
        }
    }
}
