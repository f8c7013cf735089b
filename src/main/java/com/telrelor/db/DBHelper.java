/*
 * Creates and versions the app's local SQLite database through Android's SQLiteOpenHelper, which
 * calls onCreate on first open and onUpgrade when the stored version is lower than the one passed
 * to the constructor. onCreate issues one CREATE TABLE IF NOT EXISTS per table for cached orders,
 * goods, lines, shippers, companies, reference texts and history numbers. onUpgrade reuses
 * onCreate after dropping a single table, so both paths share the same statements.
 */
package com.telrelor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Used as the database file name in the app's database directory, with no extension added.
     */
    private static final String DATABASE_NAME = "znc_android";
    // 数据库版本
    private static final int DATABASE_VERSION = 14;

    /**
     * Nothing is opened here; the helper creates or upgrades the file on the first
     * getReadableDatabase or getWritableDatabase call, using version 14.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lets a caller pick another file name or version. A version above the one stored in the file
     * triggers onUpgrade. Because onDowngrade is not overridden, a lower one makes the base class
     * throw when the database is opened.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * 创建表信息
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 物流公司单据缓存表
        String createCollectOrder = "CREATE TABLE IF NOT EXISTS BS_COLLECT_ORDER (COLLECT_ID INTEGER PRIMARY KEY AUTOINCREMENT,ORDER_ID VARCHAR(20),ORDER_STATUS INTEGER,MEMBER_ID VARCHAR(50),COLLECT_DATE VARCHAR(30),COMPANY_NAME VARCHAR(50),COMPANY_LINE VARCHAR(50),COMPANY_GOODS VARCHAR(500),STATUS_DATE VARCHAR(50),STATUS_NAME VARCHAR(20))";
        // SQLite does not enforce VARCHAR lengths. Such columns take text affinity, so longer
        // values are stored as given, and dates are kept as text.
        db.execSQL(createCollectOrder);

        // 常见问题表
        String createProblem = "CREATE TABLE IF NOT EXISTS BS_PROBLEM (PROBLEM_ID INTEGER PRIMARY KEY AUTOINCREMENT,PROBLEM_TITLE VARCHAR(100),PROBLEM_DESC VARCHAR(1000))";
        db.execSQL(createProblem);

        // 禁止寄送物品表
        String createContraband = "CREATE TABLE IF NOT EXISTS BS_CONTRABAND (CONTRABAND_ID INTEGER PRIMARY KEY AUTOINCREMENT,CONTRABAND_TITLE VARCHAR(100),CONTRABAND_DESC VARCHAR(1000))";
        db.execSQL(createContraband);

        // 寄递物品缓存表
        String createCollectGood = "CREATE TABLE IF NOT EXISTS BS_COLLECT_GOODS (COLLECT_ID INTEGER PRIMARY KEY AUTOINCREMENT,GOODS_NAME VARCHAR(64),MEMBER_ID VARCHAR(50),COLLECT_DATE VARCHAR(30))";
        db.execSQL(createCollectGood);

        // 派送线路信息表
        String createCollectLine = "CREATE TABLE IF NOT EXISTS BS_COLLECT_LINE (COLLECT_ID INTEGER PRIMARY KEY AUTOINCREMENT,START_STATION VARCHAR(20),START_STATION_DESC VARCHAR(50),END_STATION VARCHAR(20),END_STATION_DESC VARCHAR(50),COMPANY_ID VARCHAR(20),WEBSITE_ID VARCHAR(20),MEMBER_ID VARCHAR(50),COLLECT_DATE VARCHAR(30))";
        db.execSQL(createCollectLine);

        // 寄件人缓存表
        String createCollectShipper = "CREATE TABLE IF NOT EXISTS BS_COLLECT_SHIPPER (COLLECT_ID INTEGER PRIMARY KEY AUTOINCREMENT,SHIPPER_NAME VARCHAR(64),SHIPPER_AREA VARCHAR(20),SHIPPER_AREA_DESC VARCHAR(50),SHIPPER_ADDRESS VARCHAR(150),SHIPPER_PHONE VARCHAR(20),MEMBER_ID VARCHAR(50),COLLECT_DATE VARCHAR(30))";
        db.execSQL(createCollectShipper);

        // 寄件单缓存表
        String createBsOrder = "CREATE TABLE IF NOT EXISTS BS_ORDER ("
                + "ORDER_CODE VARCHAR(30)," // 订单号
                + "START_STATION VARCHAR(10)," // 出发站Code
                + "START_STATION_DESC VARCHAR(30)," // 出发站名称
                + "END_STATION VARCHAR(10)," // 目的站Code
                + "END_STATION_DESC VARCHAR(30)," // 目的站名称
                + "SHIPPER_NAME VARCHAR(20)," // 寄件人名称
                + "SHIPPER_PHONE VARCHAR(20)," // 寄件人电话
                + "SHIPPER_AREA VARCHAR(10)," // 寄件人地区
                + "SHIPPER_AREA_DESC VARCHAR(50)," // 寄件人地区名称
                + "SHIPPER_ADDRESS VARCHAR(120)," // 寄件人详细地址
                + "REMARK VARCHAR(300)," // 备注信息
                + "OPT_USER VARCHAR(50)," // 操作人
                + "OPT_DATE VARCHAR(30)," // 操作时间
                + "ORDER_STATUS VARCHAR(2)," // 订单状态
                + "GOOD_DESC VARCHAR(1000)," // 物品描述
                + "GOOD_NUM VARCHAR(2))"; // 包裹数量
        // BS_ORDER declares no primary key, so rows are told apart only by SQLite's implicit
        // rowid. ORDER_STATUS is text here, while BS_COLLECT_ORDER stores it as an integer.
        db.execSQL(createBsOrder);

        // 派送单位
        String createBsCompany = "CREATE TABLE IF NOT EXISTS BS_COLLECT_COMPANY ("
                + "COLLECT_ID INTEGER PRIMARY KEY AUTOINCREMENT," // 主键
                + "COMPANY_ID VARCHAR(30)," // 所属公司ID
                + "NAME VARCHAR(100)," // 公司名称
                + "COMPANY_DIS VARCHAR(20)," // 公司站点区域
                + "LINK_MAN VARCHAR(20)," // 联系人
                + "ADDRESS VARCHAR(100)," // 地址
                + "PHONE VARCHAR(30)," // 电话
                + "GPS_X VARCHAR(20)," // GPS X
                + "GPS_Y VARCHAR(20)," // GPS Y
                + "MEMBER_ID VARCHAR(50)," // 操作员
                + "COLLECT_DATE VARCHAR(30))"; // 创建日期
        db.execSQL(createBsCompany);

        // 历史订单单号表
        String createHisNum = "CREATE TABLE IF NOT EXISTS BS_HIS_NUM ("
                + "HIS_NUM INTEGER, "
                + "MEMBER_ID VARCHAR(50))"; // 操作员
        // With no key or unique constraint, the same HIS_NUM and MEMBER_ID pair can be inserted
        // more than once.
        db.execSQL(createHisNum);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 只重建派送单位表，其余表由 IF NOT EXISTS 保留
        db.execSQL("DROP TABLE IF EXISTS BS_COLLECT_COMPANY");
        // Every other CREATE statement is a no-op on an existing install. A column change made to
        // those tables in onCreate therefore reaches only fresh installs, while BS_COLLECT_COMPANY
        // comes back empty after each upgrade.
        onCreate(db);
    }

}
