/*
 * First tour page: inflates its layout, shows its position against the total slide count, and
 * broadcasts a tour-viewed event for page 1 each time its view is built.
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

public class TourPage1Fragment extends BaseTourFragment 
{
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) 
    {
	      // With no container there is no view to build, so nothing is inflated and no event is
	      // sent.
	      if (viewGroup == null)
	      {
	         return null;
	      }
	      
	      // attachToRoot is false, so the container only supplies layout parameters and the
	      // fragment manager adds the view.
	      View fragment1View = layoutInflater.inflate(R.layout.take_a_tour_frag1_layout, viewGroup, false);
	      
	      TextView pageNumber = (TextView)fragment1View.findViewById(R.id.pageNumberTextView);
	      TextView bullet = (TextView)fragment1View.findViewById(R.id.currentPageTextView);
	      
	      // With a total of 5 slides, the counter reads "1" followed by " / 5".
	      pageNumber.setText(" / " + Integer.toString(TakeATourActivity.getTotalNoOfSlides()));
	      bullet.setText("1");
	      
           // Sent on every view creation, so the same page can be reported more than once.
           OMTakeATourViewedEvent evt = new OMTakeATourViewedEvent(1);
           EventCenter.getInstance().broadcast(evt);
	      
	      return fragment1View;
    }
}
