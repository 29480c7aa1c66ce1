/*
 * Third tour page: inflates its layout, sets the page counter from TakeATourActivity's total, and
 * broadcasts a tour-viewed event for page 3 whenever its view is created.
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

public class TourPage3Fragment extends BaseTourFragment 
{
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) 
    {
	      // No container means no view and no event.
	      if (viewGroup == null)
	      {
	         return null;
	      }

	      // The container only supplies layout parameters; the fragment manager attaches the
	      // returned view.
	      View fragment3View = layoutInflater.inflate(R.layout.take_a_tour_frag3_layout, viewGroup, false);
	      
	      TextView pageNumber = (TextView)fragment3View.findViewById(R.id.pageNumberTextView);
	      TextView bullet = (TextView)fragment3View.findViewById(R.id.currentPageTextView);
	      
	      // For example, a total of 4 slides gives " / 4" next to "3".
	      pageNumber.setText(" / " + Integer.toString(TakeATourActivity.getTotalNoOfSlides()));
	      bullet.setText("3");
	      
           // Broadcast on every view creation, so page 3 can be reported several times.
           OMTakeATourViewedEvent evt = new OMTakeATourViewedEvent(3);
           EventCenter.getInstance().broadcast(evt);
	      
	      return fragment3View;
    }
}
