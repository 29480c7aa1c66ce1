/*
 * Shows subscriptions in a RecyclerView, each row holding a bold title and a line giving the
 * expiry time. setSubscriptionList stores the list and sorts it in place by expiry, earliest
 * first. onCreateViewHolder saves the parent's Context, which onBindViewHolder needs to build the
 * validity label, so binding depends on a holder having been created first. Sorting and binding
 * parse the expiry with the same pattern, which requires a numeric zone offset such as +0000.
 */
package com.fendaTro.OpenMobile.Ui.misc;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.entitlements.Subscription;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class EntitlementAdapter extends RecyclerView.Adapter <EntitlementAdapter.EntitlementViewHolder> {

    private List<Subscription> subscriptions;
    private Context context;

    class EntitlementViewHolder extends RecyclerView.ViewHolder{

        RobotoTextView descriptionView;
        RobotoTextView validityView;

        private EntitlementViewHolder(View view){
            super(view);
            descriptionView = (RobotoTextView) view.findViewById(R.id.entitlement_description);
            validityView = (RobotoTextView) view.findViewById(R.id.entitlement_validity);
        }
    }

    /**
     * With no list set yet, this reports zero rows, so binding is never attempted.
     */
    public int getItemCount() {
        if(subscriptions == null){
            return 0;
        }
        return subscriptions.size();
    }

    @Override
    public void onBindViewHolder(EntitlementViewHolder holder, int position) {
        Subscription subscription = subscriptions.get(position);
        String description = "<b>" + subscription.getTitle() + "</b>";
        String validity;

        String expiryTime = subscription.getExpiryDate();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        // Formats as a 12-hour time with AM/PM, the abbreviated month, the day and the full year,
        // in US English.
        final SimpleDateFormat outputFormat = new SimpleDateFormat("h:mm a MMM d, yyy", Locale.US);
        try {
            validity = context.getString(R.string.entitlement_validy) + " " + outputFormat.format(dateFormat.parse(expiryTime));
        } catch (ParseException e) {
            Log.e("OM.SubscriptionActivity",e.getMessage());
            return;
        }

        // Html.fromHtml turns the <b> tags around the title into a bold span.
        SpannableStringBuilder sDescription = new SpannableStringBuilder(Html.fromHtml(description));
        SpannableStringBuilder sValidity = new SpannableStringBuilder(Html.fromHtml(validity));

        holder.descriptionView.setText(sDescription);
        holder.validityView.setText(sValidity);


    }

    @Override
    public EntitlementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.entitlement_list_layout, parent, false);
        return new EntitlementViewHolder(view);
    }

    public void setSubscriptionList(List<Subscription> list){
        subscriptions = list;
        // Sorts the caller's list itself, because subscriptions refers to that same list.
        Collections.sort(list, new Comparator<Subscription>(){

            public int compare(Subscription s1, Subscription s2) {
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                long time1, time2;
                try {
                    time1 = dateFormat.parse(s1.getExpiryDate()).getTime();
                    time2 = dateFormat.parse(s2.getExpiryDate()).getTime();
                } catch (ParseException e) {
                    Log.e("OM.SubscriptionActivity",e.getMessage());
                    // A parse failure makes the pair compare as equal.
                    return 0;
                }

                return time1 < time2 ? -1 : 1;
            }
        });
    }
}
