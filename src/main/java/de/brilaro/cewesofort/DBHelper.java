package de.brilaro.cewesofort;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Singleton helper over a single SQLite table "orders", with one row per order holding three print
 * counts and an image path.
 */
public class DBHelper extends SQLiteOpenHelper {

    // Name of the database file ------------------------------------------------------------------------------------------
    private static final String DATABASE_NAME = "CEWESOFORTOrders.db";

    // Columns of the tabel in the database -----------------------------------------------------------------------------
    private static final String ORDERS_COLUMN_ID = "id";
    private static final String ORDERS_COLUMN_CNT1015 = "count10x15";
    private static final String ORDERS_COLUMN_CNT1318 = "count13x18";
    private static final String ORDERS_COLUMN_CNT1520 = "count15x20";
    private static final String ORDERS_COLUMN_IMAGE = "image";

    // Singelton Instance -----------------------------------------------------------------------------------------------
    private static DBHelper mInstance = null;

    /**
     * Returns the single instance of this class, creating it on first use.
     *
     * @param ctx                       Is the context of the app
     */
    public static DBHelper getInstance(Context ctx) {
        // The first context passed is the one kept; later calls return that instance and ignore
        // ctx.
        if (mInstance == null) {
            mInstance = new DBHelper(ctx);
        }
        return mInstance;
    }

    /**
     * Constructor
     *
     * @param context                   Is the context of the app
     */
    private DBHelper(Context context) {
        // Schema version 1. Raising it runs onUpgrade, which discards every stored order.
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * Is called automatically by creating a new Database
     *
     * @param db                        Is the created Database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an integer primary key, so SQLite assigns it when an insert leaves it out.
        // identifier and created are written but never read back in this class.
        db.execSQL("create table orders (id integer primary key, identifier text, count10x15 INTEGER,count13x18 INTEGER,count15x20 INTEGER, created text,image text)");
    }

    /**
     * Is called automatically
     *
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading does not migrate data: the table is dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS orders");
        onCreate(db);
    }

    /**
     * Inserts an new Order into the database.
     *
     * @param order                     a new order to insert into the database
     */
    public void insertOrder(Order order) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        // identifier is always stored as an empty string.
        contentValues.put("identifier", "");
        contentValues.put("count10x15", order.getCountformat10x15());
        contentValues.put("count13x18", order.getCountformat13x18());
        contentValues.put("count15x20", order.getCountformat15x20());
        contentValues.put("created", getCurrentDate());
        contentValues.put("image", order.getSourceImagePath());
        // The order's own id is not written. The row gets a new id from the database, which need
        // not equal order.getId().
        db.insert("orders", null, contentValues);
    }


    /**
     * Updates an existing Order in the database.
     *
     * @param order                     if this changed order fiond it will be stored into database
     */
    public void updateOrder(Order order) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("identifier", "");
        contentValues.put("count10x15", order.getCountformat10x15());
        contentValues.put("count13x18", order.getCountformat13x18());
        contentValues.put("count15x20", order.getCountformat15x20());
        // created is overwritten with the time of this update, so it holds the last change time
        // rather than the insert time.
        contentValues.put("created", getCurrentDate());
        contentValues.put("image", order.getSourceImagePath());
        int id = order.getId();

        // Matches on id only. If no row has that id, nothing changes and no error is raised.
        db.update("orders", contentValues, "id = ? ", new String[]{Integer.toString(id)});
    }


    /**
     * Deletes  an existing Order in the database. Exactly one Order with the specific ID
     *
     * @param  id                 Is the specific id of the Order  that should be delete
     */
    public void deleteOrder(Integer id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("orders", "id = ? ", new String[]{Integer.toString(id)});
    }

    /**
     * Deletes the existing Orders in the database with the specific image path
     *
     * @param  path                 Is the specific path of the image we should delete from the DatabsE
     */
    public void deleteOrder(String path) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row with exactly this path, so duplicate rows for one image all go
        // together.
        db.delete("orders", "image = ? ", new String[]{path});
    }


    /**
     * Deletes  all! existing Order in the database.
     *
     */
    public void deleteAllOrder() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("orders", null, null);
    }


    /**
     * This method reads  all! existing Order from the database.
     * Orders whose image file no longer exists are deleted from the database.
     *
     * @return  ArrayList<Order> a List of all Orders that are actually in the database
     */
    public ArrayList<Order> getAllOrdersThatExist() {

        ArrayList<Order> array_list = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery("select * from orders", null);
        // On an empty table isAfterLast is already true, so the loop is skipped and an empty list
        // is returned.
        res.moveToFirst();

        while (!res.isAfterLast()) {
            int count10x15 = res.getInt(res.getColumnIndex(ORDERS_COLUMN_CNT1015));
            int count13x18 = res.getInt(res.getColumnIndex(ORDERS_COLUMN_CNT1318));
            int count15x20 = res.getInt(res.getColumnIndex(ORDERS_COLUMN_CNT1520));
            String image = res.getString(res.getColumnIndex(ORDERS_COLUMN_IMAGE));
            int currentID = res.getInt(res.getColumnIndex(ORDERS_COLUMN_ID));

            // File existence is checked at read time. A row whose file is missing is deleted by
            // path, which also removes any other row sharing that path.
            File temp = new File(image);
            if (temp.exists()){
                Order currentOrder = new Order(currentID, image, count10x15, count13x18, count15x20);
                array_list.add(currentOrder);
            } else {
                deleteOrder(image);
            }

            res.moveToNext();
        }
        res.close();
        return array_list;
    }


    /**
     * This method returns the current Date as String. Needed to store into database.
     *
     * @return  String like "yyyy-MM-dd HH:mm:ss" from current Date
     */
    private String getCurrentDate() {
        // Uses the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }


    /**
     * This method returns all image paths stored in the database
     *
     * @return  ArrayList<String> with all stored paths
     */
    public ArrayList<String> getAllImagePaths() {
            SQLiteDatabase db = getReadableDatabase();
            // Every column is selected but only image is read. Rows are returned in cursor order,
            // including duplicate paths.
            Cursor dbImagePaths = db.rawQuery("select * from orders", null);
            dbImagePaths.moveToFirst();
            ArrayList<String> result = new ArrayList<>();
            while (!dbImagePaths.isAfterLast()){
                result.add(dbImagePaths.getString(dbImagePaths.getColumnIndex(ORDERS_COLUMN_IMAGE)));
                dbImagePaths.moveToNext();
            }
            dbImagePaths.close();
            return result;
    }
}
