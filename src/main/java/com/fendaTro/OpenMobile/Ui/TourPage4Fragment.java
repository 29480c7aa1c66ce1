/*
 * Fourth tour page: inflates a LinearLayout root, fills the page counter from TakeATourActivity's
 * slide total, and broadcasts a tour-viewed event for page 4 whenever its view is created.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaTro.OpenMobile.R;
import com.sollevel.events.OMTakeATourViewedEvent;

import app.events2.EventCenter;

public class TourPage4Fragment extends BaseTourFragment 
{
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) 
    {
	      // A null container returns no view and sends no event.
	      if (viewGroup == null)
	      {
	         return null;
	      }

	      // The cast requires the layout's root to be a LinearLayout, or it throws
	      // ClassCastException; the view is not attached here.
	      LinearLayout fragment4View = (LinearLayout)layoutInflater.inflate(R.layout.take_a_tour_frag4_layout, viewGroup, false);
	      
	      TextView pageNumber = (TextView)fragment4View.findViewById(R.id.pageNumberTextView);
	      TextView bullet = (TextView)fragment4View.findViewById(R.id.currentPageTextView);
	      
	      // With 5 slides the counter reads "4" beside " / 5".
	      pageNumber.setText(" / " + Integer.toString(TakeATourActivity.getTotalNoOfSlides()));
	      bullet.setText("4");
	      
           // Fires on each view creation, so page 4 may be reported more than once.
           OMTakeATourViewedEvent evt = new OMTakeATourViewedEvent(4);
           EventCenter.getInstance().broadcast(evt);
	      
	      return fragment4View;
    }
}
