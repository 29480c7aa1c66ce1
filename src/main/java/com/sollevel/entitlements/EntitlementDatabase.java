/*
 * Room database base type that declares one accessor for the entitlement DAO.
 */
package com.sollevel.entitlements;

import androidx.room.RoomDatabase;

public abstract class EntitlementDatabase extends RoomDatabase {
	public abstract EntitlementDao getEntitlementDao();
}
