/*
 * Builds a Google Places photo request of the given height, width and photo reference on top of
 * HotspotSearchHandler, sharing its progress text with the other Places handlers.
 */
package com.bramevel.ui.activity;

import android.content.Context;
import android.os.Handler;

import com.bramevel.ui.R;

class HotspotSearchGPPhotoHandler extends HotspotSearchHandler {

   private String mHeight;
   private String mWidth;
   private String mPhotoreference;

   /**
    * Height and width are kept as strings and passed unchanged into the maxheight and maxwidth
    * parameters.
    */
   HotspotSearchGPPhotoHandler(Context context, Handler handler, String height, String width, String photoreference) {
      super(context,handler);
      mHeight = height;
      mWidth = width;
      mPhotoreference = photoreference;
   }

   @Override
   protected String getShowMessageString() {
      return mContext.getResources().getString(R.string.ls_searching_googleplace);
   }

   @Override
   public String getUrlString() {
      return HotspotSearchApi.getGooglePlacePhotoURI(mHeight,mWidth,mPhotoreference);
   }

}
