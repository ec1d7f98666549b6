/*
 * Manages one SQLite database of students, events, posts, messages, uploads, journals and journal
 * entries, with generic helpers that build SQL from table and column names the caller supplies.
 * onCreate builds all seven tables, and onUpgrade drops five of them and rebuilds through
 * onCreate, so students and messages rows persist across schema versions. Each helper opens the
 * database, runs one query and closes its cursor, except select_query_raw.
 */
package ug.ac.greenhillacademy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import ug.ac.greenhillacademy.models.Post;

public class DbUtils extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "greenhill.db";
	/**
	 * Raising this number makes Android call onUpgrade on existing installs, which wipes five
	 * tables.
	 */
	private static final int SCHEMA_VERSION = 40;

	public DbUtils(Context context) {
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//create students table
		try {
			// onUpgrade does not drop students, so on an upgrade this CREATE fails because the
			// table already exists; the empty catch lets onCreate go on to the other tables.
			db.execSQL("CREATE TABLE students (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT, studentid TEXT, form TEXT, stream TEXT,campus TEXT, wedId INTEGER, photo TEXT);");
		} catch (Exception ex) {
		}


		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,webId INTEGER, title TEXT, date TEXT, details TEXT, campus TEXT, location TEXT, cover_path TEXT, cover_url TEXT, tenantcode TEXT);");
		db.execSQL("CREATE TABLE posts (_id INTEGER PRIMARY KEY AUTOINCREMENT,webId INTEGER, title TEXT, details TEXT, campus TEXT, posted_by TEXT, date TEXT, cover_path TEXT, cover_url TEXT, tenantcode TEXT);");
		// This has the same guard as students: messages survives upgrades, so the existing table
		// must not stop the remaining creates.
		try {
			db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,webId INTEGER , studentid TEXT, message TEXT, campus TEXT, user TEXT, date TEXT, sender TEXT);");
		} catch (Exception ex) {
		}
		db.execSQL("CREATE TABLE uploads (_id INTEGER PRIMARY KEY AUTOINCREMENT,webId INTEGER , entity_id TEXT, entity_type TEXT, fs_location TEXT, web_url TEXT, title TEXT, format TEXT);");
		db.execSQL("CREATE TABLE journals (_id INTEGER PRIMARY KEY AUTOINCREMENT,webId INTEGER , category TEXT, particulars TEXT, studentid TEXT, date TEXT);");
		db.execSQL("CREATE TABLE journalentries (_id INTEGER PRIMARY KEY AUTOINCREMENT,journalId INTEGER , amount FLOAT, particulars TEXT, date TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS events");
		db.execSQL("DROP TABLE IF EXISTS uploads");
		db.execSQL("DROP TABLE IF EXISTS journals");
		db.execSQL("DROP TABLE IF EXISTS journalentries");
		db.execSQL("DROP TABLE IF EXISTS posts");
		// Rebuilds the dropped tables; the guarded creates absorb the two tables still present.
		onCreate(db);
	}

	/**
	 * Returns the highest _id, or 0 when the table is empty; table is pasted into the SQL as
	 * given.
	 */
	public int getLastId(String table) {
		int lastId = 0;
		Cursor c;
		c = getReadableDatabase().rawQuery("select _id from " + table + " ORDER BY _id desc limit 1", null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			lastId = c.getInt(0);
			c.moveToNext();
		}
		c.close();
		return lastId;
	}

	/**
	 * Works like getLastId but on webId; 0 means either an empty table or a largest webId of 0.
	 */
	public int getLastWebId(String table) {
		int lastId = 0;
		Cursor c;
		c = getReadableDatabase().rawQuery("select webId from " + table + " ORDER BY webId desc limit 1", null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			lastId = c.getInt(0);
			c.moveToNext();
		}
		c.close();
		return lastId;
	}

	/**
	 * Maps a server webId to the local _id of a matching row, returning 0 when no row matches.
	 */
	public int getIdFromWebId(String table, int webId) {
		int lastId = 0;
		Cursor c;
		c = getReadableDatabase().rawQuery("select _id from " + table + " WHERE webId = " + webId + " ORDER BY webId desc limit 1", null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			lastId = c.getInt(0);
			c.moveToNext();
		}
		c.close();
		return lastId;
	}

	public void insert(String tableString, ContentValues values) {
		getWritableDatabase().insert(tableString, null, values);
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor select_query_raw(String query) {
		Cursor cursor;
		cursor = getReadableDatabase().rawQuery(query, new String[]{});
		return cursor;
	}

	public void query_raw(String sql) {
		getReadableDatabase().execSQL(sql);
	}

	public void delete_query(String tableString, int id) {
		getWritableDatabase().delete(tableString, "_id=" + id, null);
	}

	public void delete_query(String tableString, String condition) {
		getWritableDatabase().delete(tableString, condition, null);
	}

	/**
	 * An empty where clause makes SQLiteDatabase.delete remove every row.
	 */
	public void delete_all(String tableString) {
		getWritableDatabase().delete(tableString, "", null);
	}

	/**
	 * Returns true when at least one favorite row has exactly this name; name is bound as an
	 * argument.
	 */
	public boolean checkaddress(String name) {
		Cursor c;
		boolean ans = false;
		c = getReadableDatabase().rawQuery(
				"select * from favorite where name = ?", new String[]{name});
		if (c.getCount() > 0) { // name exists
			ans = true;
		}
		c.close();
		return ans;
	}

	public boolean checkPhone(String phone) {
		Cursor c;
		boolean ans = false;
		c = getReadableDatabase().rawQuery(
				"select * from contact where phone = ?", new String[]{phone});
		if (c.getCount() > 0) { // phone exists
			ans = true;
		}
		c.close();
		return ans;
	}

	/**
	 * field and table go into the SQL text unquoted, so they must be valid identifiers;
	 * field_value is bound as a parameter.
	 */
	public boolean checkIfExists(String field, String field_value, String table) {
		Cursor c;
		boolean ans = false;
		c = getReadableDatabase().rawQuery(
				"select " + field + " from " + table + " where " + field + " = ?", new String[]{field_value});
		if (c.getCount() > 0) { // value exists
			ans = true;
		}
		c.close();
		return ans;
	}

	public boolean checkGroup(String group) {
		Cursor c;
		boolean ans = false;
		c = getReadableDatabase()
				.rawQuery(
						"select * from contactgroup where groupid = ?",
						new String[]{group});
		if (c.getCount() > 0) { // group exists
			ans = true;
		}
		c.close();
		return ans;
	}

	/**
	 * The query must return at least five columns; each row becomes six strings with the sixth
	 * always empty, e.g. (a,b,c,d,e) gives [a,b,c,d,e,""].
	 */
	public ArrayList<String[]> search_query(String query, String[] params) {
		ArrayList<String[]> data = new ArrayList<String[]>();
		Cursor cursor;
		cursor = getReadableDatabase().rawQuery(query, params);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			data.add(new String[]{cursor.getString(0), cursor.getString(1),
					cursor.getString(2), cursor.getString(3),
					cursor.getString(4), ""});
			cursor.moveToNext();
		}
		cursor.close();

		return data;
	}

    public ArrayList<String[]> searchOffline(String keyword) {
        ArrayList<String[]> data = new ArrayList<String[]>();
        String query = "SELECT X(n.Geometry) AS LON,Y(n.Geometry), nt.k,nt.v AS LAT FROM osm_node_tags AS nt " +
                "JOIN osm_nodes AS n ON (nt.node_id = n.node_id) WHERE nt.v LIKE '%" + keyword + "%'";
        return data;
    }


	/**
	 * Returns the newest post with this webId, or null when webId is null or nothing matches.
	 */
	public Post getPost(String webId) {
		Post post = null;
		if (webId == null) {
			return post;
		}
		Cursor cursor = getReadableDatabase().rawQuery("SELECT title,details,posted_by,date,webId,_id,cover_url FROM posts WHERE webId = ? ORDER BY _id desc LIMIT 1", new String[]{webId});
		cursor.moveToFirst();
		// LIMIT 1 keeps this to one pass; columns map by position, so posted_by (index 2) becomes
		// the author and _id (index 5) the id.
		while (!cursor.isAfterLast()) {
			post = new Post();
			post.setTitle(cursor.getString(0));
			post.setDetails(cursor.getString(1));
			post.setDate(cursor.getString(3));
			post.setCoverUrl(cursor.getString(6));
			post.setAuthor(cursor.getString(2));
			post.setId(cursor.getInt(5));
			cursor.moveToNext();
		}
		cursor.close();
		return post;
	}
}
