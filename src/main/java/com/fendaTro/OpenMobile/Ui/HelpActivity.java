/*
 * Shows a list of help topics. The activity hosts a single list fragment, which gets its entries
 * from MenuHelper when its activity is created. It hands the position of each tapped entry back to
 * MenuHelper, which acts on the choice. The list position is the only link between an entry and
 * its action, so both MenuHelper calls rely on the same item order.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.util.Logger;

import com.fendaTro.OpenMobile.R;

import java.util.List;

public class HelpActivity extends BaseActivity {

    public static class HelpFragment extends ListFragment {

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Activity activity = getActivity();
            Context appContext = activity.getApplicationContext();
            // Items are loaded with the application context, and each one is bound into the
            // tv_help text view of the help_list_item layout.
            List<String> adapterItems = MenuHelper.getInstance().getHelpMenuItems(appContext);
            ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), R.layout.help_list_item, R.id.tv_help, adapterItems);
            setListAdapter(adapter);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.help_list_fragment, container, false);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Logger.i("OM.HelpActivity", new Object[]{ "clicked:", position });
            Activity activity = getActivity();
            MenuHelper.getInstance().onHelpSelected(position, activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.option_help);

        setContentView(R.layout.help_list_fragment);
        FragmentManager fm = getSupportFragmentManager();
        // Create the list fragment and add it as our sole content.
        if (fm.findFragmentById(android.R.id.content) == null) {
            HelpFragment list = new HelpFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, list);
            ft.commit();
        }
    }
}
