/*
 * Second tour page: inflates its layout, fills the page counter from TakeATourActivity's slide
 * total, and broadcasts a tour-viewed event for page 2 whenever its view is created.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendaTro.OpenMobile.R;
import com.sollevel.events.OMTakeATourViewedEvent;

import app.events2.EventCenter;

public class TourPage2Fragment extends BaseTourFragment 
{
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) 
    {
	      // A null container returns no view and skips the event broadcast below.
	      if (viewGroup == null)
	      {
	         return null;
	      }

	      // Not attached here; the fragment manager adds the returned view to the container.
	      View fragment2View = layoutInflater.inflate(R.layout.take_a_tour_frag2_layout, viewGroup, false);

	      TextView pageNumber = (TextView)fragment2View.findViewById(R.id.pageNumberTextView);
	      TextView bullet = (TextView)fragment2View.findViewById(R.id.currentPageTextView);
	      
	      // For a total of 5 slides this shows " / 5" beside the current-page value "2".
	      pageNumber.setText(" / " + Integer.toString(TakeATourActivity.getTotalNoOfSlides()));
	      bullet.setText("2");
	      
           // Fires on each onCreateView call, so recreating the view reports page 2 again.
           OMTakeATourViewedEvent evt = new OMTakeATourViewedEvent(2);
           EventCenter.getInstance().broadcast(evt);
	      
	      return fragment2View;
    }
}
