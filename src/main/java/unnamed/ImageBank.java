package unnamed;

import javax.microedition.lcdui.Image;

// One image of an animation pack; the packs' frames name it by its index in the bank
public final class ImageBank {
   Image image;

   ImageBank(Image image) {
      this.image = image;
   }

   /**
    * Afterwards the image is null. The bank entry stays, but it no longer holds the image.
    */
   public final void release() {
      this.image = null;
   }
}
