/*
 * Room database declaration exposing one DAO, implemented by LoginHistoryDatabase_Impl.
 */
package com.sollevel.conn.database;

import androidx.room.RoomDatabase;

import com.sollevel.conn.database.dao.AmIonHistoryDao;

public abstract class LoginHistoryDatabase extends RoomDatabase {

	public abstract AmIonHistoryDao getLoginHistoryDao();
}
