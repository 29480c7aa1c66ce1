/*
 * Declares reading, inserting, clearing and activating-by-id operations for stored entitlement
 * rows.
 */
package com.sollevel.entitlements;

import java.util.List;

public interface EntitlementDao {

	List<Entitlement> getAll();

	long insertEntitlement(Entitlement entitlement);

	void deleteAllEntitlements();

	int updateEntitlementById(String id, boolean active);

	void nukeTable();
}
