/*
 * Creates and versions the SQLite file yifangdong.db holding the chatLog and UserList tables that
 * ChatLogService reads and writes. Columns other than the autoincrement ids have no declared type,
 * so they keep whatever type is bound on insert.
 */
package com.cyvivex.yifangdong.sqlite.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper{

    public DBOpenHelper(Context context) {		//参数1：上下文环境    参数2：数据库的名称
										//参数3：允许查询结果是一个结果集对象，一般为null
										//参数4：代表的是数据库的版本
        super(context, "yifangdong.db",null,13);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table chatLog(logid integer primary key autoincrement,sendname,msgdate,img,fromaddr,msg,isUorMe,msgType,ownermobile)");
        db.execSQL("create  table UserList(userid integer primary key autoincrement,username,useraddr,lastchattime,lastmsg,isonline,ownermobile,img,isnew)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade drops both tables and recreates them empty, so all stored messages and
        // conversation entries are lost whatever oldVersion was.
        db.execSQL("drop table chatlog");
        db.execSQL("drop table UserList");
        db.execSQL("create  table chatLog(logid integer primary key autoincrement,sendname,msgdate,img,fromaddr,msg,isUorMe,msgType,ownermobile)");
        db.execSQL("create  table UserList(userid integer primary key autoincrement,username,useraddr,lastchattime,lastmsg,isonline,ownermobile,img,isnew)");
    }
}
