package com.fendaTro.OpenMobile.Ui.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.MenuHelper;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment { 

    /**
     * Titles longer than this many characters are shown in a smaller font on narrow screens.
     */
    private static int titleMaxLength = 15;
    
    
    
    /**
     * Helper method to determine if the drawer is open
     */
    private boolean isDrawerOpen() 
    {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Updates the action bar to the standard navigation mode and shows the
     * title.
     */
    private void configureActionBar() {
        // This assumes the host activity is an AppCompatActivity that has a support action bar;
        // otherwise it throws.
        ActionBar actionBar = getActionBarCompat();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);

    }

    /**
     * Returns the ActionBar of the hosting activity.
     */
    private ActionBar getActionBarCompat() {

        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /** Sets the visibility of the menu items **/
    private void setMenuItemsVisible(Menu menu, boolean visible) 
    {
        for (int i = 0; i < menu.size(); i++) 
        {
            MenuItem item = menu.getItem(i);
            item.setVisible(visible);
        }
    }

    /** Sets the title of the closed state */
    private void setTitleText(String titleText) 
    {
        CharSequence title = titleText;
        if (title != null) 
        {
            // If title too long AND not a wide screen then apply span to make
            // title text smaller.
            if (title.length() > titleMaxLength && !App.isWideScreen()) 
            {
                // The title is inserted into HTML as it stands, so any markup characters in it are
                // interpreted rather than shown literally.
                title = Html.fromHtml("<small>" + titleText + "</small>");
            }
            getActionBarCompat().setTitle(title);
        }
    }
    
    protected ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    
    private ExpandableListView menuList;

    private MenuAdapter menuAdapter;

    /**
     * String literal for the action bar title
     */
    private String title;

    /**
     * Initializes the fragment.
     * 
     * @param fragmentId
     *            the resource identifier of the fragment used
     *            in the layout used by the activity.
     * @param drawerLayout
     *            the drawer layout of the activity hosting this fragment.
     */    
    public void initialize(int fragmentId, DrawerLayout drawerLayout, String titleText) 
    {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
       
        title = titleText;
        setTitleText(titleText);
        
        configureActionBar();
        // set a custom shadow that overlays the main content when the drawer
        // opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getActionBarCompat().setHomeButtonEnabled(true);
      
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(), /* host Activity */
                NavigationDrawerFragment.this.drawerLayout, /* DrawerLayout object */
                R.string.drawer_open, /* "open drawer" description */
                R.string.drawer_close /* "close drawer" description */
                ) 
        {

            /**
             * Called when a drawer has finished closing
             */
            @Override
            public void onDrawerClosed(View view) 
            {
                // When the drawer closes, the saved title is restored; when it opens, the title is
                // replaced with the entity name.
                setTitleText(title);
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            /**
             * Called when a drawer has finished opening
             */
            @Override
            public void onDrawerOpened(View drawerView) 
            {
                getActionBarCompat().setTitle(getString(R.string.entity_name));
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };
     
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /****************************************
     * Framework Callbacks
     ****************************************/

    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        menuAdapter = new MenuAdapter();
        // menuList is created in onCreateView, which runs before onActivityCreated, so it is
        // already set here.
        menuList.setAdapter(menuAdapter);
        menuList.setGroupIndicator(null);
        menuList.setOnChildClickListener(new ChildClickListener());
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {       
        if (isDrawerOpen()) 
        {
            // Set app title.
            configureActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        menuList = (ExpandableListView) inflater.inflate(R.layout.navigation_drawer_view, container, false);
        return menuList;
    }

    public void syncState() 
    {
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        if (drawerToggle.onOptionsItemSelected(item)) 
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) 
    {
        super.onPrepareOptionsMenu(menu);
        // menuAdapter stays null until onActivityCreated has run.
        if(menuAdapter != null)
        {
           // Menu might have changed since the last draw. Do a check
            menuAdapter.refreshItems();
        }
        
        // If the drawer is open, hide action items related to the content view
        boolean drawerOpen = isDrawerOpen();
        if (drawerOpen) 
        {
            setMenuItemsVisible(menu, false);
        }
    }

    /**
     * The expandable list adapter for populating the title and the children for the drawer menu
     * 
     */
    private class MenuAdapter extends BaseExpandableListAdapter
    {
        
        /**
         * Groups are read by index, with group 0 first. The list is fetched from MenuHelper again
         * on each refresh.
         */
        private SparseArray<ArrayList<String>> menuItems = MenuHelper.getInstance().getMenuItems();
        
        
        private int selectedColor = getResources().getColor(R.color.activated_color);
        private int defaultColor = getResources().getColor(R.color.transparent);
        
        public MenuAdapter()
        {
        }
        
        void refreshItems()
        {
            menuItems = MenuHelper.getInstance().getMenuItems();
            notifyDataSetChanged();
        }
        
        @Override
        public Object getChild(int groupPosition, int childPosition) 
        {
           // Guards against positions beyond the current list, because the menu can shrink between
           // refreshes.
           if (groupPosition < menuItems.size())
           {
              ArrayList<String> groupItems = menuItems.get(groupPosition);
              if (childPosition < groupItems.size())
                 return groupItems.get(childPosition);
           }
           return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) 
        {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
        {
            Context context = parent.getContext();
            ViewHolder holder;
            if (convertView == null)
            {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.drawer_menu_list_item, parent, false);
                holder.text = (RobotoTextView) convertView.findViewById(R.id.text1);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon1);
                convertView.setTag(holder);
            }
            
            // Highlight the view of the clicked item in case of double pane.
            convertView.setBackgroundColor((groupPosition == 0 && childPosition == 0) ? selectedColor : defaultColor);
            holder = (ViewHolder) convertView.getTag();
            String item = (String) getChild(groupPosition, childPosition);
            holder.text.setText(item);
          
            // Find the image id for the menu item and set the image for the menu item
            Drawable drawable = MenuHelper.getInstance().getDrawable(context, item);
            holder.icon.setImageDrawable(drawable);

            return convertView;

        }

        @Override
        public int getChildrenCount(int groupPosition) 
        {
            if (groupPosition < menuItems.size())
            {
               ArrayList<String> groupItems = menuItems.get(groupPosition);
               if(groupItems != null)
                  return groupItems.size();
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) 
        {
            if (groupPosition < menuItems.size())
               return menuItems.get(groupPosition);
            else
               return null;
        }

        @Override
        public int getGroupCount() 
        {
            return menuItems.size();
        }

        @Override
        public long getGroupId(int groupPosition) 
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
        {
            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Group 0 gets an empty placeholder View instead of a header, so its children appear
            // without a title row.
            if(groupPosition == 0)
            {
                if(convertView == null)
                    convertView = new View(context);
            }
            else if (convertView == null) 
            {

                convertView = inflater.inflate(R.layout.drawer_group_view, parent, false);
            }
            
            // Every group that has items is forced open whenever it is drawn collapsed, so the
            // user can never collapse a group.
            if (menuItems.get(groupPosition) != null && !isExpanded) 
            {
                ExpandableListView eLV = (ExpandableListView) parent;
                eLV.expandGroup(groupPosition);
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() 
        {
            return false;
        }

        @Override
        public int getGroupTypeCount() 
        {
            return 2;
        }

        @Override
        public int getGroupType(int groupPosition) 
        {
            return groupPosition == 0 ? 0 : 1;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) 
        {
            return true;
        }

        class ViewHolder
        {
          RobotoTextView text; 
          ImageView icon;
        }
        
    }

    private class ChildClickListener implements ExpandableListView.OnChildClickListener
    {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
        {
            // Load/highlight the item selected
            MenuHelper.getInstance().onMenuSelected(getActivity(), groupPosition, childPosition);
            drawerLayout.closeDrawer(drawerView);
            return true;
        }
    }
}
