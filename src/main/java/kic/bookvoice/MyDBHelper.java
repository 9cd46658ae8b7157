/*
 * Wraps SQLiteOpenHelper so that the caller supplies the database name, the version and the CREATE
 * statement run on first open.
 */
package kic.bookvoice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the reading-history database and creates its table from the given CREATE statement.
 */
public class MyDBHelper extends SQLiteOpenHelper {
	private final String createSql;

	public MyDBHelper(Context context, String name, int version, String createSql, String other) {
		super(context, name, null, version);
		this.createSql = createSql;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
