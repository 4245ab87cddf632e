/*
 * Puts the filler's bitmap into its view, or the default drawable when the bitmap is null, but
 * only while the view's Integer tag still equals mLMark.
 */
package com.drarano.dsmmedia.dlna;

class ViewFillerTask implements Runnable {
  final BitmapCache.ViewFiller viewFiller;

  ViewFillerTask(BitmapCache.ViewFiller viewFiller) {
    this.viewFiller = viewFiller;
  }

  public void run() {
      if(viewFiller.mLMark == ((Integer)viewFiller.mView.getTag()).intValue()){
        if (viewFiller.mBm != null){
            viewFiller.mView.setImageBitmap(viewFiller.mBm);
        } else {
            viewFiller.mView.setImageDrawable(viewFiller.mDefault);
        }
      }
  }
}
