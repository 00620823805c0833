package com.fennedex.rayyanstudio;

final class Audioplayer_1600952803_7712a3a6e3$17 implements TrackInfoListener {
   final Audioplayer_1600952803_7712a3a6e3 outer;
   final AudioItem val$item;

   Audioplayer_1600952803_7712a3a6e3$17(Audioplayer_1600952803_7712a3a6e3 outer,
         AudioItem item) {
      this.outer = outer;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      outer.removeDialog(3);
      Audioplayer_1600952803_7712a3a6e3.access$5300(outer);
      outer.infoTitle = this.val$item.title;
      if (trackInfo != null) {
         outer.infoArtist = trackInfo.artist;
         outer.infoAlbum = trackInfo.album;
         outer.infoGenre = trackInfo.genre;
      } else {
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoGenre = "";
      }

      outer.infoComment = "";
      outer.infoFileName = this.val$item.fileName;
      Audioplayer_1600952803_7712a3a6e3.access$5100(outer);
      outer.infoDialogRequested = true;
      Audioplayer_1600952803_7712a3a6e3.access$5500(outer);
      outer.showDialog(2);
   }
}
