/*
 * Shows a network icon with an optional overlay image and, once setNetworkIcon has been given a
 * network, opens a centred popup on tap with the SSID, an annotation, a confidence message and
 * Connect/Dismiss buttons. setNetworkIcon stores the network, its confidence and its bitmap, which
 * showPopup reads later, and registers this view as its own click listener, so a popup can only
 * open after that call. A tap broadcasts OMNetworkIconClickEvent(true), and dismissing the popup
 * broadcasts it with false. Connect passes the stored network to the NetworkConnectListener.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import app.autoconnect.selector.WifiNetwork;
import app.util.Logger;
import app.connect.model.AuthMethod;
import app.connect.model.NetworkType;
import app.profile.DirectoryInfo;
import app.profile.IpassNetworkCache;
import app.profile.ConfigManager;
import app.events2.EventCenter;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.IconInfo;
import com.fendaTro.OpenMobile.Ui.NetworksActivity;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoButtonView;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.sollevel.events.OMNetworkIconClickEvent;

public class NetworkFrameLayout extends FrameLayout implements View.OnClickListener {
    /**
     * Bitmap from setNetworkIcon; showPopup reuses it as the centre image or the overlay,
     * depending on confidence.
     */
    private Bitmap                  networkBitmap;
    /**
     * Loaded once here and applied only when setNetworkIcon makes the view interactive;
     * setImageBitmap removes it again.
     */
    private Drawable                background;
    /**
     * Replaced with a new window on every showPopup.
     */
    private PopupWindow             popup;
    private WifiNetwork             network;
    /**
     * Copied from the network; 5 counts as high confidence and any other value as low, both here
     * and in showPopup.
     */
    private int                     confidence;
    private NetworkConnectListener  connectListener;
    private ImageView               iconView;
    private ImageView               overlayView;

    public NetworkFrameLayout(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public NetworkFrameLayout(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
        // Inflating with this view as root attaches the layout and returns this view, so the
        // lookups below search its new children.
        View v = FrameLayout.inflate(getContext(), R.layout.network_icon, this);

        if (v != null) {
            iconView = (ImageView) v.findViewById(R.id.icon1);
            overlayView = (ImageView) v.findViewById(R.id.icon_overlay);
        }
        background = getResources().getDrawable(R.drawable.network_image_background_selector);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    private void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            Logger.i("OM.NetworkFrameLayout", "dismiss popup");
            popup.dismiss();
        }
        // Broadcast even when no popup is showing. The popup's own dismiss listener also
        // broadcasts false, so a button-driven dismissal can send it twice.
        EventCenter.getInstance().broadcast(new OMNetworkIconClickEvent(false));
    }

    private void updateContentDescription(WifiNetwork network, String dirId) {
        // Starts from the cached icon name for the network's access type; the FHIS directory icon
        // may replace it below.
        String  iconName = IpassNetworkCache.getInstance(getContext()).getDirIcon(network.getAccessType());
        String  networkType = getContext().getResources().getString(R.string.entity_name);

        // Short-circuits, so dirId is only dereferenced when the access type is not FHIS2; a null
        // dirId throws in that case.
        if (com.sollevel.conn.util.NetworkUtil.getAccessType(network.getAccessType()) == AuthMethod.FHIS2
            || dirId.equals("-111")) {
            DirectoryInfo dir = ConfigManager.getInstance(getContext()).getFHISDirectory();

            if (dir != null) {
                iconName = dir.getIcon();
            }
        }

        // iconName must be non-null here, because a switch on a null String throws
        // NullPointerException. For example, "customerdirectory.png" yields the entity name
        // followed by the customer-network string, and an unknown name leaves just the entity
        // name.
        switch (iconName) {
            case "ipassdirectory.png":
                networkType += getContext().getResources().getString(R.string.network_type_premium_network);
                break;
            case "customerdirectory.png":
                networkType += getContext().getResources().getString(R.string.network_type_customer_network);
                break;
            case "ixvirio.png":
                networkType += getContext().getResources().getString(R.string.openaccess_network_icon);
                break;
            default:
                break;
        }

        iconView.setContentDescription(networkType);
    }

    private void showPopup() {
        try {
            // Inflated with no parent on each click, so each popup gets fresh views.
            View popupView = FrameLayout.inflate(getContext(), R.layout.network_popup, null);
            FrameLayout iconLayout = (FrameLayout) popupView.findViewById(R.id.network_icon);
            if (iconLayout == null) {
                return;
            }

            RobotoTextView ssidView = (RobotoTextView) popupView.findViewById(R.id.text1);
            String ssid = network.getSsid();
            if (ssid != null) {
                ssidView.setText(ssid);
            }

            RobotoTextView annotationView = (RobotoTextView) popupView.findViewById(R.id.text2);
            SpannableString annotation = NetworksActivity.getAnnotation(network, getContext());
            if (annotation != null) {
                annotationView.setText(annotation);
            }

            ImageView iconImage = (ImageView) iconLayout.findViewById(R.id.icon1);
            ImageView overlayImage = (ImageView) iconLayout.findViewById(R.id.icon_overlay);

            String entity = getResources().getString(R.string.entity_name);
            String confText = null;
            // Same split as setNetworkIcon: at confidence 5 the network bitmap is the centre
            // image; otherwise the low-confidence icon sits in the centre with the bitmap as its
            // overlay.
            if (confidence == 5) {
                if (iconImage != null) {
                    iconImage.setImageBitmap(networkBitmap);
                }

                if (overlayImage != null) {
                    overlayImage.setImageBitmap(null);
                }
                confText = String.format(getResources().getString(R.string.nl_high_confidence_popup_msg), entity);
            } else {
                if (iconImage != null) {
                    iconImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_ipassnetwork_low_confidence));
                }

                if (overlayImage != null) {
                    overlayImage.setImageBitmap(networkBitmap);
                }
                confText = String.format(getResources().getString(R.string.nl_low_confidence_popup_msg), entity);
            }

            RobotoTextView tvMsg = (RobotoTextView) popupView.findViewById(R.id.tv_popup);
            if (tvMsg != null) {
                tvMsg.setText(confText);
            }

            RobotoButtonView btn = (RobotoButtonView) popupView.findViewById(R.id.btnConnect);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.i("OM.NetworkFrameLayout", "clicked connect");
                    // Dismisses before notifying, so the listener runs with the popup already
                    // closing.
                    dismissPopup();
                    if (connectListener != null) {
                        connectListener.onNetworkConnect(network);
                    }
                }
            });

            btn = (RobotoButtonView) popupView.findViewById(R.id.btnDismiss);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                }
            });

            // The final true makes the popup focusable so its buttons receive input.
            popup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams
                .WRAP_CONTENT, true);

            popup.setAnimationStyle(R.style.PopupWindowAnimation);
            popup.setTouchable(true);
            popup.setOutsideTouchable(false);

            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Covers every way the popup closes, not only the two buttons.
                    EventCenter.getInstance().broadcast(new OMNetworkIconClickEvent(false));
                }
            });
            popup.showAtLocation(this, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            Logger.e("OM.NetworkFrameLayout", "Exception:", e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        Logger.i("OM.NetworkFrameLayout", "clicked on confidence ", confidence, "network");
        // Sent before the popup is built, so receivers see true even if showPopup fails.
        EventCenter.getInstance().broadcast(new OMNetworkIconClickEvent(true));
        showPopup();
    }

    public void setConnectedNetworkIcon(IconInfo info, Bitmap overlay, NetworkType networkType) {
        iconView.setImageDrawable(info.getIcon());

        // For MDS the overlay is cleared only when no overlay is passed; otherwise the previous
        // overlay stays. For WIFI the given overlay is shown.
        switch (networkType) {
            case MDS:
                if (overlay == null) {
                    overlayView.setImageBitmap(null);
                }
                break;
            case WIFI:
                overlayView.setImageBitmap(overlay);
            default:
                break;
        }
    }

    /**
     * Set the center image purelymto the bitmap. The network icon is not used unless 
     * icon is set later directly via setNetworkIcon
     * 
     * @param b center icon
     */
    public void setImageBitmap(Bitmap b) {
        iconView.setImageBitmap(b);
        
        // The plain image is hidden from accessibility services on API 16 and above;
        // setNetworkIcon sets it back to auto.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
            
        overlayView.setImageBitmap(null);
        setBackgroundDrawable(null);
        // Stops the click listener that setNetworkIcon may have installed from firing, so no popup
        // opens for a plain image.
        setClickable(false);
    }

    public void setImageDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
        overlayView.setImageBitmap(null);
    }
    
    public void setNetworkConnectListener(NetworkConnectListener listener) {
        connectListener = listener;
    }

    public void setNetworkIcon(WifiNetwork network, Bitmap icon, String dirId) {
        // A null network leaves every field and image unchanged.
        if (network != null) {
            this.network = network;
            confidence = network.getConfidence();
            networkBitmap = icon;
            setBackgroundDrawable(background);
            // setOnClickListener also makes the view clickable again after an earlier
            // setImageBitmap.
            setOnClickListener(this);
            if (confidence == 5) {
                iconView.setImageBitmap(icon);
                overlayView.setImageBitmap(null);
            } else {
                Drawable lowIcon = getResources().getDrawable(R.drawable.icon_ipassnetwork_low_confidence);
                if (iconView.getDrawable() != lowIcon) {
                    iconView.setImageDrawable(lowIcon);
                }
                overlayView.setImageBitmap(icon);
            }
            updateContentDescription(this.network, dirId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        }
    }

    public interface NetworkConnectListener {

        public void onNetworkConnect(WifiNetwork network);
    }
}
