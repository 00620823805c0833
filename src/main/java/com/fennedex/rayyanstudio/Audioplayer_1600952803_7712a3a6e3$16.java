package com.fennedex.rayyanstudio;

/**
 * Album art callback bound to one AudioItem; loaded art goes to the outer object along with that
 * item.
 */
final class Audioplayer_1600952803_7712a3a6e3$16 implements AlbumArtLoader.Callback {
   final Audioplayer_1600952803_7712a3a6e3 outer;
   final AudioItem val$item;

   Audioplayer_1600952803_7712a3a6e3$16(Audioplayer_1600952803_7712a3a6e3 outer,
         AudioItem item) {
      this.outer = outer;
      this.val$item = item;
   }

   @Override
   public final void onAlbumArtLoaded(AlbumArt albumArtObject) {
      Audioplayer_1600952803_7712a3a6e3.access$3300(outer, this.val$item, albumArtObject);
   }

   @Override
   public final void onAlbumArtStatus(String albumArtUrl, int requestId) {
      // Only status codes -3 and -1 record the URL on the outer object; other codes leave it
      // unchanged.
      if (requestId == -3 || requestId == -1) {
         outer.albumArtUrl = albumArtUrl;
      }

   }
}
