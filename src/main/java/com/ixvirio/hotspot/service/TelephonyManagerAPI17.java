/*
 * Reads the serving cell's identity through the CellInfo API available from API 17. getCellInfo
 * picks one registered cell from the platform's cell list, and getCi_API17 and getLac_API17
 * extract a cell ID or area code from it according to its concrete type. Both return
 * Integer.MAX_VALUE when no suitable cell is found, which TelephonyManager treats as the signal to
 * fall back to its older lookup. Each extractor calls getCellInfo afresh, so nothing is cached
 * between calls.
 */
package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

import java.util.List;

public class TelephonyManagerAPI17 {

    /**
     * The context in which we are operating.
     */
    private Context mContext;

    TelephonyManagerAPI17(Context c) {
        mContext = c;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    CellInfo getCellInfo() {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        CellInfo regCellInfo = null;
        // A null list yields a null result; among registered cells an LTE one is returned at once,
        // while otherwise the last GSM, CDMA or, on API 18 and later, WCDMA cell in list order
        // wins.
        List<CellInfo> allCellInfo = tm.getAllCellInfo();
        if (allCellInfo != null) {
            for (CellInfo cellInfo : allCellInfo) {

                if (cellInfo.isRegistered()) {

                    if (cellInfo instanceof CellInfoLte) {
                        // LTE has priority

                        regCellInfo = cellInfo;
                        break;
                    }
                    if ((cellInfo instanceof CellInfoGsm) || (cellInfo instanceof CellInfoCdma)) {
                        // GSM or CDMA
                        regCellInfo = cellInfo;
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        // WCDMA
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // WCDMA is accepted only from API 18, matching the version check in
                            // the two extractors.
                            regCellInfo = cellInfo;
                        }

                    }
                }
            }
        }
        return regCellInfo;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    int getCi_API17() {
        int ci = 0;

        CellInfo cellInfo = getCellInfo();

        // A null cell fails every instanceof test and ends in Integer.MAX_VALUE, as does a WCDMA
        // cell below API 18.
        if (cellInfo instanceof CellInfoLte) {

            CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
            ci = cellInfoLte.getCellIdentity().getCi();

        } else if (cellInfo instanceof CellInfoGsm) {

            CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
            ci = cellInfoGsm.getCellIdentity().getCid();

        } else if (cellInfo instanceof CellInfoCdma) {

            CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
            ci = cellInfoCdma.getCellIdentity().getBasestationId();

        } else if ((cellInfo instanceof CellInfoWcdma)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {

            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
            ci = cellInfoWcdma.getCellIdentity().getCid();

        } else
            ci = Integer.MAX_VALUE;

        return ci;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    int getLac_API17() {
        int lac = 0;

        CellInfo cellInfo = getCellInfo();

        if (cellInfo instanceof CellInfoLte) {

            CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
            lac = cellInfoLte.getCellIdentity().getTac();

        } else if (cellInfo instanceof CellInfoGsm) {

            CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
            lac = cellInfoGsm.getCellIdentity().getLac();

        } else if (cellInfo instanceof CellInfoCdma) {

            // CDMA supplies no area code here, so 0 is returned; since it is not
            // Integer.MAX_VALUE, getLac returns 0 without trying its fallback.
            lac = 0;

        } else if ((cellInfo instanceof CellInfoWcdma)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {

            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
            lac = cellInfoWcdma.getCellIdentity().getLac();

        } else
            lac = Integer.MAX_VALUE;

        return lac;
    }
}
