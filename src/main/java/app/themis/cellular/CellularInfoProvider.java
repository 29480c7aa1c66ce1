/*
 * Turns the telephony service's cell list into CellularNetworkInfo identities for the cells the
 * device is registered on. GSM, WCDMA and LTE cells fill the country, network, area and cell
 * fields; CDMA cells fill the system, network and base-station fields. Every field that does not
 * apply to the radio type is set to -1. Any failure along the way yields an empty list, never
 * null.
 */
package app.themis.cellular;

import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import app.util.Logger;

/**
 * Reads the cells that the device is registered on from the telephony service.
 */
public class CellularInfoProvider {
    private static final String TAG = "OM.CellularInfoProvider";
    private final Context context;

    public CellularInfoProvider(Context context) {
        this.context = context;
    }

    /** The registered cells; empty without telephony or without the location permission. */
    public ArrayList<CellularNetworkInfo> getCellularNetworkInfo() {
        ArrayList<CellularNetworkInfo> result = new ArrayList<CellularNetworkInfo>();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return result;
        }
        List<CellInfo> cells;
        try {
            // getAllCellInfo throws SecurityException when the app lacks the location permission,
            // and that case is treated like having no cells.
            cells = telephony.getAllCellInfo();
        } catch (SecurityException e) {
            Logger.info(TAG, "no permission to read cell info: ", e.getMessage());
            return result;
        }
        // The service may return null when cell information is not available.
        if (cells == null) {
            return result;
        }
        for (CellInfo cell : cells) {
            // Cells the device only hears but is not registered on are skipped.
            if (!cell.isRegistered()) {
                continue;
            }
            // Cell types other than these four, such as NR, match no branch and are left out.
            if (cell instanceof CellInfoGsm) {
                CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
                result.add(new CellularNetworkInfo(id.getMcc(), id.getMnc(), id.getLac(), id.getCid(), -1, -1, -1));
            } else if (cell instanceof CellInfoWcdma) {
                CellIdentityWcdma id = ((CellInfoWcdma) cell).getCellIdentity();
                result.add(new CellularNetworkInfo(id.getMcc(), id.getMnc(), id.getLac(), id.getCid(), -1, -1, -1));
            } else if (cell instanceof CellInfoLte) {
                CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
                // LTE has no area or cell id of the GSM kind, so its tracking area code goes in
                // the area slot and its cell identity in the cell slot.
                result.add(new CellularNetworkInfo(id.getMcc(), id.getMnc(), id.getTac(), id.getCi(), -1, -1, -1));
            } else if (cell instanceof CellInfoCdma) {
                CellIdentityCdma id = ((CellInfoCdma) cell).getCellIdentity();
                result.add(new CellularNetworkInfo(-1, -1, -1, -1, id.getSystemId(), id.getNetworkId(),
                        id.getBasestationId()));
            }
        }
        return result;
    }
}
