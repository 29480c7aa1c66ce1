/*
 * Last tour page: broadcasts a tour-viewed event for page 5 and returns its inflated layout,
 * without filling in any page counter.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendaTro.OpenMobile.R;
import com.sollevel.events.OMTakeATourViewedEvent;

import app.events2.EventCenter;

public class TourPage5Fragment extends BaseTourFragment 
{
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) 
    {
	      // With no container, neither the event nor the view is produced.
	      if (viewGroup == null)
	      {
	         return null;
	      }

           // Sent before inflating, so a failed inflate still leaves the page reported as viewed.
           OMTakeATourViewedEvent evt = new OMTakeATourViewedEvent(5);
           EventCenter.getInstance().broadcast(evt);
	      
	      return layoutInflater.inflate(R.layout.take_a_tour_frag5_layout, viewGroup, false);
    }
}
