package com.fennedex.rayyanstudio;

/**
 * Fallback that fills the info dialog with only title and file name. Unlike the listener, it calls
 * access$5500 before setting the fields.
 */
final class Audioplayer_1600952803_7712a3a6e3$18 implements Runnable {
   final Audioplayer_1600952803_7712a3a6e3 outer;
   final AudioItem val$item;

   Audioplayer_1600952803_7712a3a6e3$18(Audioplayer_1600952803_7712a3a6e3 outer,
         AudioItem item) {
      this.outer = outer;
      this.val$item = item;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      Audioplayer_1600952803_7712a3a6e3.access$5300(outer);
      Audioplayer_1600952803_7712a3a6e3.access$5500(outer);
      outer.infoTitle = this.val$item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      outer.infoFileName = this.val$item.fileName;
      Audioplayer_1600952803_7712a3a6e3.access$5100(outer);
      outer.infoDialogRequested = true;
      outer.showDialog(2);
   }
}
