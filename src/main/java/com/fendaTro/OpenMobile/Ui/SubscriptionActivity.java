/*
 * Reads the subscription list once in onCreate and hands it to an EntitlementAdapter in a vertical
 * RecyclerView. The empty-state text is shown only when that list has no entries.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.entitlements.EntitlementSubscriptionProvider;
import app.entitlements.Subscription;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.misc.EntitlementAdapter;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;

import java.util.List;

/**
 * Network subscriptions: the valid entitlements with their expiry, earliest first.
 */
public class SubscriptionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_activity);
        setTitle(R.string.option_network_subscription);

        // Fetched only here, once per onCreate; nothing reloads it while the screen stays open.
        List<Subscription> subscriptions =
                new EntitlementSubscriptionProvider(getApplicationContext()).getSubscriptionList();
        RecyclerView list = (RecyclerView) findViewById(R.id.subscription_list);
        RobotoTextView empty = (RobotoTextView) findViewById(R.id.subscription_empty);
        list.setLayoutManager(new LinearLayoutManager(this));
        EntitlementAdapter adapter = new EntitlementAdapter();
        adapter.setSubscriptionList(subscriptions);
        list.setAdapter(adapter);
        // GONE rather than INVISIBLE, so the hidden text takes no space in the layout.
        empty.setVisibility(subscriptions.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
