/*
 * A dialog that shows days 1 to 28 in a grid, reports the tapped day's zero-based position to a
 * listener, then closes. DayAdapter numbers cell p as p + 1 and highlights the cell whose position
 * equals selectedDay. A tap goes through onItemClick, which moves the highlight, records the
 * position, notifies and dismisses. setSelectedDay converts a one-based day to the zero-based
 * position used everywhere else. The static defaultTextColor is taken from inflated cells and used
 * by resetTextColors to remove a highlight.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fendaTro.OpenMobile.R;

public class DayPicker extends Dialog implements
        AdapterView.OnItemClickListener {

    public interface OnSelectedListener {
        public void onItemSelected(int position);
    }


    /**
     * Shared by all DayPicker instances. It starts at -1 until a cell's color is read.
     */
    private static int defaultTextColor = -1;
    /**
     * Zero-based position, with -1 meaning no day is selected.
     */
    private int selectedDay = -1;
    private OnSelectedListener onSelectedListener;
    private Context context;
    private GridView gridView;

    public DayPicker(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = getLayoutInflater();
        gridView = (GridView) inflater.inflate(R.layout.day_of_month_grid_view, null);
        this.setContentView(gridView);
        gridView.setAdapter(new DayAdapter());
        gridView.setOnItemClickListener(this);
        setTitle(R.string.select_dom);
    }

    /**
     * Touches only the cells currently attached to the grid. getChildAt counts visible children,
     * so a child index matches a position only while the grid shows from its first cell.
     */
    private void resetTextColors() {
        for (int i = 0; i < gridView.getChildCount(); i++) {
            TextView child = (TextView) gridView.getChildAt(i);
            child.setTextColor(defaultTextColor);
        }
    }


    /**
     * Negative values are ignored, so setSelectedDay(0) changes nothing. Example:
     * setSelectedDay(15) calls highlightDay(14), which colors the cell showing "15". If that cell
     * isn't laid out yet, only selectedDay is recorded, and getView applies the highlight when it
     * builds the cell.
     */
    private void highlightDay(int day) {
        if (day < 0 ) {
            return;
        }
        resetTextColors();
        final TextView child = (TextView) gridView.getChildAt(day);
        if (child != null) {
            child.setTextColor(context.getResources().getColor(R.color.dom_text_highlight_color));
        }
        selectedDay = day;
    }


    /**
     * The argument is used as a zero-based child index, so 0 returns "1". Returns an empty string
     * when that cell isn't attached.
     */
    public String getItemText(int dayOfMonth) {
        String itemText = "";
        TextView child = (TextView) gridView.getChildAt(dayOfMonth);
        if (child != null) {
            itemText = child.getText().toString();
        }
        return itemText;
    }

    class DayAdapter implements ListAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            // Fixed at 28 cells, so days 29 to 31 can't be chosen.
            return 28;
        }

        @Override
        public Object getItem(int position) {
            // The item is the zero-based position, not the day number shown.
            return new Integer(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            TextView item = (TextView) inflater.inflate(R.layout.day_of_month_item, null);
            // Opaque colors are negative as ints, so after such a color is read the test still
            // passes and the value is read again from each new cell.
            if (defaultTextColor < 0) {
                defaultTextColor = item.getCurrentTextColor();
            }

            // Make the displayed date 1 based
            final int day = 1 + position;
            if (position == selectedDay) {
                item.setTextColor(context.getResources().getColor(R.color.dom_text_highlight_color));
            }
            item.setText(day+"");
            return item;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }

    /**
     * The listener gets the zero-based position, so tapping "1" reports 0. Only TextView cells
     * react to a tap.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (view instanceof TextView) {
            TextView child = (TextView) view;
            resetTextColors();
            child.setTextColor(context.getResources().getColor(R.color.dom_text_highlight_color));
            this.selectedDay = position;
            if (onSelectedListener != null)
                onSelectedListener.onItemSelected(position);
            dismiss();
        }
    }

    public void setOnSelectedListener(final OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    /**
     * Takes the one-based day of the month, as stored for the billing start date.
     */
    public void setSelectedDay(final int day) {
        highlightDay(day - 1);
    }

}
