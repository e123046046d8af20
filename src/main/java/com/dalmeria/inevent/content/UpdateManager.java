/*
 * Records, per model name, when data was last refreshed, in an ORMLite table, so callers can
 * throttle reloads. shouldUpdate reads and stamps those rows, saveToBD writes one, and reset
 * deletes the current event's rows. All three go through one DAO cached in a static field.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;

public class UpdateManager extends AbstractModel{
	public static final String ID_FIELD_NAME = "id";
	
	private static Dao<UpdateManager, Integer> updateManagerDao = null;
	
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField
	private int eventID;
	
	@DatabaseField
	private String model;
	
	@DatabaseField
	private long lastUpdate;
	
	public UpdateManager() {}
	
	public UpdateManager(int eventID, String model, long time) {
		this.eventID = eventID;
		this.model = model;
		this.lastUpdate = time;
	}
	
	public static void reset(Context c) {
		Dao<UpdateManager, Integer> dao = getUpdateManagerDao(c);
		int eventID = GlobalContents.getGlobalContents(c).getCurrentEvent().getEventID();
		DeleteBuilder<UpdateManager, Integer> deleteBuilder = dao.deleteBuilder();
		
		Where<UpdateManager, Integer> where = deleteBuilder.where();
		// where.eq declares SQLException, so the filter is built inside the try along with the
		// delete.
		try {
			where.eq("eventID", eventID);
			
			deleteBuilder.setWhere(where);
			deleteBuilder.delete();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		
	}
	
	/**
	 * Fetches the DAO once and caches it. If the fetch fails, the field stays null and the fetch
	 * is retried on the next call.
	 */
	private static Dao<UpdateManager, Integer> getUpdateManagerDao(Context c) {
		if (updateManagerDao == null) {
			try {
				updateManagerDao = ContentHelper.getDbHelper(c).getUpdateManagerDao();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return updateManagerDao;
	}
	
	public static boolean shouldUpdate(String model, Context context, long minUpdateInterval) {
		Date now = new Date();
		boolean shouldUpdate = true;
		
		try {
			Dao<UpdateManager, Integer> dao = getUpdateManagerDao(context);
			
			QueryBuilder<UpdateManager, Integer> queryBuilder = dao.queryBuilder();
			// Looks up by model only, not by event, and takes the first matching row.
			queryBuilder.where().eq("model", model);
			
			UpdateManager updateManager = queryBuilder.queryForFirst();
			if (updateManager == null) {
				// A missing row is created with the current time. The equality branch below then
				// treats it as due, so the first call for a model returns true. The row is stored
				// under the current event, which reset deletes by; without one, under company 536.
				Event currentEvent = GlobalContents.getGlobalContents(context).getCurrentEvent();
				updateManager = new UpdateManager(currentEvent != null ? currentEvent.getEventID() : 536, model, now.getTime());
				updateManager.saveToBD(context);
			}
			
			// A row is due when more time than the interval has passed, and its stamp then moves
			// to now. With the 10-minute default, a row stamped 700000 ms ago returns true and one
			// stamped 100000 ms ago returns false.
			if ((now.getTime() - updateManager.lastUpdate) > minUpdateInterval) {
				updateManager.lastUpdate = now.getTime();
				updateManager.saveToBD(context);
				
			}
			else if (now.getTime() == updateManager.lastUpdate) {
				updateManager.saveToBD(context);
				
			}
			else
				shouldUpdate = false;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Stays true when an SQLException is caught, so a database failure lets the caller
		// refresh.
		return shouldUpdate;
	}
	
	public static boolean shouldUpdate(String model, Context context) {
		return shouldUpdate(model, context, 10*60*1000); //10 minutos
	}
	
	public void saveToBD(Context context) {
		
		Dao<UpdateManager, Integer> dao = getUpdateManagerDao(context);
		
		try {
			dao.createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
