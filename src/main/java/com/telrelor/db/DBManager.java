/*
 * Keeps per-member local records in SQLite and reads them back, with a string type code from "1"
 * to "7" choosing the table and column list for each insert, delete, update, refresh and query.
 * The constructor opens one database handle, and every method shares it until closeDB. refresh can
 * clear a member's rows for a type, then turns each map into an ordered parameter array and passes
 * it to setCollect. getCollect reads the same tables back as maps keyed by column name. Other
 * methods replace and read the problem or contraband lists, keep one stored number per member, and
 * update or count BS_ORDER rows.
 */
package com.telrelor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类功能描述：数据库操作类
 */
public class DBManager {

	/**
	 * Creates the database. Kept only so the constructor can get a handle from it.
	 */
	private DBHelper helper;
	/**
	 * Shared handle that every method uses. Only closeDB closes it, and nothing reopens it.
	 */
	private SQLiteDatabase db;

	/**
	 * Used to look up the current member id through Utils.getMemberId, which is bound as MEMBER_ID
	 * or OPT_USER in several queries.
	 */
	private Context context;

	public DBManager(Context context){
		this.helper = new DBHelper(context);
		this.context = context;
		try{
			// If opening for writing throws, the readable handle is used instead, so construction
			// still succeeds. Write methods then fail inside their own try blocks, or throw to the
			// caller where they have none.
			db = helper.getWritableDatabase();
		}catch (Exception e) {
			db = helper.getReadableDatabase();
		}
	}

	/**
	 * 
	 * 方法功能描述：收藏数据到本地
	 * @param params
	 * @param collectType
	 */
	public void setCollect(Object[] params,String collectType) {
		// The params array must follow the exact column order of the INSERT chosen below. Any
		// exception is printed and swallowed, so the caller gets no signal that the insert failed.
		try{
			String sql = "";
			if("1".equals(collectType)){
				sql = "insert into BS_COLLECT_ORDER(ORDER_ID,ORDER_STATUS,MEMBER_ID,COLLECT_DATE,COMPANY_NAME,COMPANY_LINE,COMPANY_GOODS,STATUS_DATE,STATUS_NAME) values(?,?,?,?,?,?,?,?,?)";
			}else if("2".equals(collectType)){
				sql = "insert into BS_COLLECT_GOODS(GOODS_NAME,MEMBER_ID,COLLECT_DATE) values(?,?,?)";
			}else if("3".equals(collectType)){
				sql = "insert into BS_COLLECT_LINE(START_STATION,START_STATION_DESC,END_STATION,END_STATION_DESC,MEMBER_ID,COLLECT_DATE) values(?,?,?,?,?,?)";
			}else if("4".equals(collectType)){
				sql = "insert into BS_COLLECT_SHIPPER(SHIPPER_NAME,SHIPPER_AREA,SHIPPER_AREA_DESC,SHIPPER_ADDRESS,SHIPPER_PHONE,MEMBER_ID,COLLECT_DATE) values(?,?,?,?,?,?,?)";
			}else if("5".equals(collectType)||"6".equals(collectType)){
				//先删除同样的
				delCollect(new Object[]{params[0]},"6");
				// Types 5 and 6 both write to BS_ORDER. The delCollect call above uses type 6,
				// which matches on ORDER_CODE (params[0]) alone, whatever the status. Saving an
				// order again therefore replaces its row instead of adding a duplicate.
				sql = "INSERT INTO BS_ORDER (ORDER_CODE, START_STATION,START_STATION_DESC,END_STATION, END_STATION_DESC, SHIPPER_NAME, SHIPPER_PHONE, SHIPPER_AREA, SHIPPER_AREA_DESC,SHIPPER_ADDRESS, REMARK, OPT_USER, OPT_DATE, ORDER_STATUS, GOOD_DESC, GOOD_NUM) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}else if("7".equals(collectType)){
				sql = "insert into BS_COLLECT_COMPANY(COMPANY_ID,NAME,COMPANY_DIS,LINK_MAN,ADDRESS,PHONE,GPS_X,GPS_Y,MEMBER_ID,COLLECT_DATE) values(?,?,?,?,?,?,?,?,?,?)";
			}
			// Values are bound to the ? placeholders, so their count and order must match the
			// chosen statement.
			db.execSQL(sql, params);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 方法功能描述：删除条件的数据
	 * @param params
	 * @param collectType
	 */
	public void delCollect(Object[] params,String collectType) {
		try{
			// Each branch needs its own params. For example, type 3 takes {startStation,
			// endStation, memberId}, and type 6 takes only {orderCode}.
			String sql = "delete from";
			if("1".equals(collectType)){
				sql += " BS_COLLECT_ORDER where ORDER_ID = ? and MEMBER_ID = ?";
			}else if("2".equals(collectType)){
				sql += " BS_COLLECT_GOODS where GOODS_NAME = ? and MEMBER_ID = ?";
			}else if("3".equals(collectType)){
				sql += " BS_COLLECT_LINE where START_STATION = ? and END_STATION = ? and MEMBER_ID = ?";
			}else if("4".equals(collectType)){
				sql += " BS_COLLECT_SHIPPER where SHIPPER_NAME = ?  and SHIPPER_PHONE = ? and SHIPPER_AREA = ? and SHIPPER_ADDRESS = ? and MEMBER_ID = ?";
			}else if("6".equals(collectType)){
				sql += " BS_ORDER where ORDER_CODE = ?";
			}else if("7".equals(collectType)){
				sql += " BS_COLLECT_COMPANY where COMPANY_ID = ? and MEMBER_ID = ?";
			}
			db.execSQL(sql, params);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 方法功能描述：修改收藏
	 * @param params
	 * @param collectType
	 */
	public void updateCollect(Object[] params,String collectType) {
		try{
			// New values come first, then the old key values, then the member id. For example,
			// type 2 takes {newGoodsName, oldGoodsName, memberId}.
			String sql = "update";
			if("2".equals(collectType)){
				sql += " BS_COLLECT_GOODS set GOODS_NAME = ? where GOODS_NAME = ? and MEMBER_ID = ?";
			}else if("3".equals(collectType)){
				sql += " BS_COLLECT_LINE set START_STATION = ?,START_STATION_DESC = ?,END_STATION = ?,END_STATION_DESC = ? where START_STATION = ? and END_STATION = ? and MEMBER_ID = ?";
			}else if("4".equals(collectType)){
				sql += " BS_COLLECT_SHIPPER set SHIPPER_NAME = ?,SHIPPER_PHONE = ?,SHIPPER_AREA = ?,SHIPPER_AREA_DESC = ?,SHIPPER_ADDRESS = ? where SHIPPER_NAME = ?  and SHIPPER_PHONE = ? and SHIPPER_AREA = ? and SHIPPER_ADDRESS = ? and MEMBER_ID = ?";
			}
			db.execSQL(sql, params);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 方法功能描述：用列表数据刷新本地表
	 * @param list
	 * @param collectType
	 * @param ifDel
	 */
	public void refresh(List<Map<String, Object>> list,String collectType,boolean ifDel) {
		try{
			// When ifDel is true, every row of the current member for this type is deleted first,
			// so the list fully replaces the local data. For types 5 and 6, only orders with
			// nonzero or zero status are removed. When ifDel is false, rows are added, though
			// setCollect still removes an existing row with the same ORDER_CODE for types 5 and 6.
			if(ifDel){
				String delSql = "delete from";
				if("1".equals(collectType)){
					delSql += " BS_COLLECT_ORDER where MEMBER_ID = ?";
				}else if("2".equals(collectType)){
					delSql += " BS_COLLECT_GOODS where MEMBER_ID = ?";
				}else if("3".equals(collectType)){
					delSql += " BS_COLLECT_LINE where MEMBER_ID = ?";
				}else if("4".equals(collectType)){
					delSql += " BS_COLLECT_SHIPPER where MEMBER_ID = ?";
				}else if("5".equals(collectType)){
					delSql += " BS_ORDER where OPT_USER = ? and ORDER_STATUS != 0";
				}else if("6".equals(collectType)){
					delSql += " BS_ORDER where OPT_USER = ? and ORDER_STATUS = 0";
				}else if("7".equals(collectType)){
					delSql += " BS_COLLECT_COMPANY where MEMBER_ID = ?";
				}
				// The single bound value is always the member id. For BS_ORDER it is compared with
				// OPT_USER.
				db.execSQL(delSql, new Object[]{Utils.getMemberId(context)});
			}
			// Each map's values are laid out in the column order of setCollect's INSERT for the
			// same type. A key missing from the map becomes a null value.
			for(Map<String, Object> map:list){
				Object params[] = null;
				if("1".equals(collectType)){
					params = new Object[]{map.get("ORDER_ID"),map.get("ORDER_STATUS"),map.get("MEMBER_ID"),map.get("COLLECT_DATE"),map.get("COMPANY_NAME"),map.get("COMPANY_LINE"),map.get("COMPANY_GOODS"),map.get("STATUS_DATE"),map.get("STATUS_NAME")};
				}else if("2".equals(collectType)){
					params = new Object[]{map.get("GOODS_NAME"),map.get("MEMBER_ID"),map.get("COLLECT_DATE")};
				}else if("3".equals(collectType)){
					params = new Object[]{map.get("START_STATION"),map.get("START_STATION_DESC"),map.get("END_STATION"),map.get("END_STATION_DESC"),map.get("MEMBER_ID"),map.get("COLLECT_DATE")};
				}else if("4".equals(collectType)){
					params = new Object[]{map.get("SHIPPER_NAME"),map.get("SHIPPER_AREA"),map.get("SHIPPER_AREA_DESC"),map.get("SHIPPER_ADDRESS"),map.get("SHIPPER_PHONE"),map.get("MEMBER_ID"),map.get("COLLECT_DATE")};
				}else if("5".equals(collectType)||"6".equals(collectType)){
					params = new Object[]{map.get("ORDER_CODE"),map.get("START_STATION"),map.get("START_STATION_DESC"),map.get("END_STATION"),map.get("END_STATION_DESC"),map.get("SHIPPER_NAME"),map.get("SHIPPER_PHONE"),map.get("SHIPPER_AREA"),map.get("SHIPPER_AREA_DESC"),map.get("SHIPPER_ADDRESS"),map.get("REMARK"),map.get("OPT_USER"),map.get("OPT_DATE"),map.get("ORDER_STATUS"),map.get("GOOD_DESC"),map.get("GOOD_NUM")};
				}else if("7".equals(collectType)){
					params = new Object[]{map.get("COMPANY_ID"),map.get("NAME"),map.get("COMPANY_DIS"),map.get("LINK_MAN"),map.get("ADDRESS"),map.get("PHONE"),map.get("GPS_X"),map.get("GPS_Y"),map.get("MEMBER_ID"),map.get("COLLECT_DATE")};
				}
				// Each row is inserted by its own setCollect call, and no transaction wraps the
				// delete and the inserts. A failing row is swallowed inside setCollect, and the
				// loop goes on with the next one.
				setCollect(params,collectType);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 方法功能描述：获取收藏
	 * @param params
	 * @param collectType
	 */
	public List<Map<String, Object>> getCollect(String[] params,String collectType,int startNum,int pageNum) {
		// params must hold exactly one value, the member id, for the single placeholder in each
		// query.
		String sql = "select * from ";
		if("1".equals(collectType)){
			sql += " BS_COLLECT_ORDER where MEMBER_ID = ? order by STATUS_DATE desc ";
		}else if("2".equals(collectType)){
			sql += " BS_COLLECT_GOODS where MEMBER_ID = ? order by COLLECT_DATE desc";
		}else if("3".equals(collectType)){
			sql += " BS_COLLECT_LINE where MEMBER_ID = ? order by COLLECT_DATE desc";
		}else if("4".equals(collectType)){
			sql += " BS_COLLECT_SHIPPER where MEMBER_ID = ? order by COLLECT_DATE desc";
		}else if("5".equals(collectType)){
			sql += " BS_ORDER B where B.OPT_USER = ? and B.ORDER_STATUS != 0 ORDER BY B.OPT_DATE DESC";
		}else if("6".equals(collectType)){
			sql += " BS_ORDER B where B.OPT_USER = ? and B.ORDER_STATUS = 0 ORDER BY B.OPT_DATE DESC";
		}else if("7".equals(collectType)){
			sql += " BS_COLLECT_COMPANY where MEMBER_ID = ? ";
		}
		
		// A positive pageNum appends "limit startNum,pageNum". For example, startNum 20 and
		// pageNum 10 returns the 21st to 30th rows in the chosen order. A pageNum of 0 or less
		// returns every row.
		if(pageNum>0){
			sql+=" limit "+startNum+","+pageNum;
		}
		// No try block here, so a query error reaches the caller.
		Cursor c = db.rawQuery(sql, params);
		List<Map<String, Object>> mList = new ArrayList<Map<String,Object>>();
		while (c.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			if("1".equals(collectType)){
				map.put("ORDER_ID", c.getString(c.getColumnIndex("ORDER_ID")));
				map.put("COMPANY_NAME", c.getString(c.getColumnIndex("COMPANY_NAME")));
				map.put("COMPANY_LINE", c.getString(c.getColumnIndex("COMPANY_LINE")));
				map.put("COMPANY_GOODS", c.getString(c.getColumnIndex("COMPANY_GOODS")));
				map.put("STATUS_DATE", c.getString(c.getColumnIndex("STATUS_DATE")));
				map.put("STATUS_NAME", c.getString(c.getColumnIndex("STATUS_NAME")));
				map.put("MEMBER_ID", c.getString(c.getColumnIndex("MEMBER_ID")));
				map.put("ORDER_STATUS", c.getString(c.getColumnIndex("ORDER_STATUS")));
				map.put("COLLECT_DATE", c.getString(c.getColumnIndex("COLLECT_DATE")));
				// IF_COLLECT is not a column. It is set to "1" only for types 1 and 7.
				map.put("IF_COLLECT", "1");
			}else if("2".equals(collectType)){
				map.put("GOODS_NAME", c.getString(c.getColumnIndex("GOODS_NAME")));
				map.put("MEMBER_ID", c.getString(c.getColumnIndex("MEMBER_ID")));
				map.put("COLLECT_DATE", c.getString(c.getColumnIndex("COLLECT_DATE")));
			}else if("3".equals(collectType)){
				map.put("START_STATION", c.getString(c.getColumnIndex("START_STATION")));
				map.put("START_STATION_DESC", c.getString(c.getColumnIndex("START_STATION_DESC")));
				map.put("END_STATION", c.getString(c.getColumnIndex("END_STATION")));
				map.put("END_STATION_DESC", c.getString(c.getColumnIndex("END_STATION_DESC")));
				map.put("MEMBER_ID", c.getString(c.getColumnIndex("MEMBER_ID")));
				map.put("COLLECT_DATE", c.getString(c.getColumnIndex("COLLECT_DATE")));
			}else if("4".equals(collectType)){
				map.put("SHIPPER_NAME", c.getString(c.getColumnIndex("SHIPPER_NAME")));
				map.put("SHIPPER_AREA", c.getString(c.getColumnIndex("SHIPPER_AREA")));
				map.put("SHIPPER_AREA_DESC", c.getString(c.getColumnIndex("SHIPPER_AREA_DESC")));
				map.put("SHIPPER_ADDRESS", c.getString(c.getColumnIndex("SHIPPER_ADDRESS")));
				map.put("SHIPPER_PHONE", c.getString(c.getColumnIndex("SHIPPER_PHONE")));
				map.put("MEMBER_ID", c.getString(c.getColumnIndex("MEMBER_ID")));
				map.put("COLLECT_DATE", c.getString(c.getColumnIndex("COLLECT_DATE")));
			}else if("5".equals(collectType)||"6".equals(collectType)){
				map.put("ORDER_CODE", c.getString(c.getColumnIndex("ORDER_CODE")));
				map.put("START_STATION", c.getString(c.getColumnIndex("START_STATION")));
				map.put("START_STATION_DESC", c.getString(c.getColumnIndex("START_STATION_DESC")));
				map.put("END_STATION", c.getString(c.getColumnIndex("END_STATION")));
				map.put("END_STATION_DESC", c.getString(c.getColumnIndex("END_STATION_DESC")));
				map.put("SHIPPER_NAME", c.getString(c.getColumnIndex("SHIPPER_NAME")));
				map.put("SHIPPER_PHONE", c.getString(c.getColumnIndex("SHIPPER_PHONE")));
				map.put("SHIPPER_AREA", c.getString(c.getColumnIndex("SHIPPER_AREA")));
				map.put("SHIPPER_AREA_DESC", c.getString(c.getColumnIndex("SHIPPER_AREA_DESC")));
				map.put("SHIPPER_ADDRESS", c.getString(c.getColumnIndex("SHIPPER_ADDRESS")));
				map.put("REMARK", c.getString(c.getColumnIndex("REMARK")));
				String optDate =  c.getString(c.getColumnIndex("OPT_DATE"));
				// A non-empty OPT_DATE longer than 10 characters keeps its first 10 characters,
				// with every "-" replaced by ".". Values of 10 characters or fewer stay as stored.
				if(Utils.isNotEmpty(optDate)&&optDate.length()>10){
					optDate = optDate.substring(0,10).replaceAll("-", ".");
				}
				map.put("OPT_DATE", optDate);
				map.put("ORDER_STATUS", c.getString(c.getColumnIndex("ORDER_STATUS")));
				map.put("GOOD_NUM", c.getString(c.getColumnIndex("GOOD_NUM")));
				map.put("GOOD_DESC", c.getString(c.getColumnIndex("GOOD_DESC")));
			}else if("7".equals(collectType)){
				map.put("COMPANY_ID", c.getString(c.getColumnIndex("COMPANY_ID")));
				map.put("NAME", c.getString(c.getColumnIndex("NAME")));
				map.put("COMPANY_DIS", c.getString(c.getColumnIndex("COMPANY_DIS")));
				map.put("LINK_MAN", c.getString(c.getColumnIndex("LINK_MAN")));
				map.put("ADDRESS", c.getString(c.getColumnIndex("ADDRESS")));
				map.put("PHONE", c.getString(c.getColumnIndex("PHONE")));
				map.put("MEMBER_ID", c.getString(c.getColumnIndex("MEMBER_ID")));
				map.put("COLLECT_DATE", c.getString(c.getColumnIndex("COLLECT_DATE")));
				map.put("GPS_X", c.getString(c.getColumnIndex("GPS_X")));
				map.put("GPS_Y", c.getString(c.getColumnIndex("GPS_Y")));
				map.put("IF_COLLECT", "1");
			}
			mList.add(map);
		}
		c.close();
		return mList;
	}

	/**
	 * 
	 * 方法功能描述:返回收藏的条数
	 * return:int 返回类型
	 */
	public int ifCollect() {
		// Counts all BS_COLLECT_ORDER rows of the current member using the cursor's row count. No
		// rows gives 0.
		String sql = "select * from BS_COLLECT_ORDER where MEMBER_ID = ?";
		Cursor c = db.rawQuery(sql, new String[]{Utils.getMemberId(context)});
		int returnVal =  c.getCount();
		c.close();
		return returnVal;
	}

	/**
	 * 
	 * 方法功能描述：更新订单状态
	 * @param param
	 */
	public void updateOrderStatus(Object param[]){
		// param must be {newStatus, orderCode}. There is no try block, so errors reach the caller.
		String sql = "update BS_ORDER set ORDER_STATUS = ? where ORDER_CODE = ?";
		db.execSQL(sql, param);
	}

	/**
	 * 
	 * 方法功能描述：清空并重新写入常见问题或违禁品数据
	 * @param list
	 * @param moreType
	 */
	public void refreshMore(List<Map<String, Object>> list,String moreType) {
		// A moreType of "1" selects BS_PROBLEM, and any other value selects BS_CONTRABAND. All
		// rows are deleted before the inserts, with no transaction or try block. An exception
		// partway through leaves the table partly filled and reaches the caller.
		String delSql = "delete from";
		String insertSql = "insert into ";
		if("1".equals(moreType)){
			delSql += " BS_PROBLEM";
			insertSql += " BS_PROBLEM (PROBLEM_TITLE,PROBLEM_DESC) ";
		}else{
			delSql += " BS_CONTRABAND";
			insertSql += " BS_CONTRABAND (CONTRABAND_TITLE,CONTRABAND_DESC)";
		}
		db.execSQL(delSql);
		insertSql += " values(?,?)";
		for(Map<String, Object> map:list){
			Object params[] = new Object[]{map.get("MORE_TITLE"),map.get("MORE_DESC")};
			db.execSQL(insertSql, params);
		}
	}

	/**
	 * 
	 * 方法功能描述：读取常见问题或违禁品数据
	 * @param moreType
	 * @return
	 */
	public List<Map<String,Object>> getMoreData(String moreType){
		// Both tables' columns are aliased to MORE_TITLE and MORE_DESC, the same keys refreshMore
		// reads. Callers can handle either list the same way, in id order.
		String sql = "select ";
		if("1".equals(moreType)){
			sql += " PROBLEM_TITLE MORE_TITLE,PROBLEM_DESC MORE_DESC from BS_PROBLEM order by PROBLEM_ID";
		}else{
			sql += " CONTRABAND_TITLE MORE_TITLE,CONTRABAND_DESC MORE_DESC from BS_CONTRABAND order by CONTRABAND_ID";
		}
		Cursor c = db.rawQuery(sql, null);
		List<Map<String, Object>> mList = new ArrayList<Map<String,Object>>();
		while (c.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("MORE_TITLE", c.getString(c.getColumnIndex("MORE_TITLE")));
			map.put("MORE_DESC", c.getString(c.getColumnIndex("MORE_DESC")));
			mList.add(map);
		}
		c.close();
		return mList;
	}

	/**
	 * 
	 * 方法功能描述：获取货号
	 * return:int 返回类型
	 */
	public int getHisNum(){
		// Returns 0 when the member has no row or the query throws. Only the first matching row is
		// read.
		int hisNum = 0;
		try{
			String sql = "select HIS_NUM from BS_HIS_NUM where MEMBER_ID = ?";
			Cursor c = db.rawQuery(sql, new String[]{Utils.getMemberId(context)});
			if(c.moveToNext()){
				hisNum = c.getInt(c.getColumnIndex("HIS_NUM"));
			}
			c.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return hisNum;
	}

	/**
	 * 
	 * 方法功能描述：保存历史货号
	 * @param hisNum
	 */
	public void saveHisNum(int hisNum){
		try{
			// Deleting before inserting keeps at most one row per member, as long as only this
			// method writes BS_HIS_NUM. getHisNum depends on this because it reads only the first
			// row.
			String delSql = "delete from BS_HIS_NUM where MEMBER_ID = ?";
			db.execSQL(delSql, new Object[]{Utils.getMemberId(context)});
			String saveSql = "insert into BS_HIS_NUM(HIS_NUM,MEMBER_ID) values(?,?)";
			db.execSQL(saveSql, new Object[]{hisNum,Utils.getMemberId(context)});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 方法功能描述:返回当前用户ORDER_STATUS为0的订单条数
	 * return:int 返回类型
	 */
	public int getCount(String type){
		// Counts the current member's BS_ORDER rows with ORDER_STATUS 0, the same filter as type 6
		// in getCollect. The type argument does not change the query.
		String sql = "select * from BS_ORDER B where B.OPT_USER = ? and B.ORDER_STATUS = 0";
		Cursor c = db.rawQuery(sql, new String[]{Utils.getMemberId(context)});
		int returnVal =  c.getCount();
		c.close();
		return returnVal;
	}

	/**
	 * 
	 * 方法功能描述：关闭数据库
	 */
	public void closeDB() {
		// Closes the shared handle. Since nothing reopens db, this instance cannot be used
		// afterwards.
		db.close();
	}

}
