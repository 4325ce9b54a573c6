/*
 * Stores chat messages in the chatLog table and conversation entries in the UserList table of the
 * SQLite database that DBOpenHelper creates, and reads them back as ChatMsgEntity and FriendMsg
 * objects. Rows are partitioned by ownermobile, the account that owns them, so most queries filter
 * on it together with the peer address. Every public method is synchronized on the service and
 * opens its own database handle, runs its statements, and closes it before returning, so no
 * connection or cursor is kept between calls. Flags such as isonline, isnew and isUorMe are read
 * back by comparing the column text with "1".
 */
package com.cyvivex.yifangdong.sqlite.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyvivex.yifangdong.ui.chat.bean.ChatMsgEntity;
import com.cyvivex.yifangdong.ui.chat.bean.FriendMsg;
import com.cyvivex.yifangdong.ui.chat.util.DateConvertUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理聊天记录以及聊天用户
 *
 */
public class ChatLogService {

    /**
     * Created once per service; each method asks it for a fresh readable or writable database and
     * closes that database itself.
     */
    private DBOpenHelper dbOpenHelper;

    public  ChatLogService(Context context) {
        dbOpenHelper = new DBOpenHelper(context);
    }

    /**
     * Removes only the conversation entry for this peer under this owner; the peer's messages in
     * chatLog are left in place. Arguments are bound in owner, address order to match the
     * placeholders.
     */
    public synchronized void deleteByAddr(String addr,String mobile) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        db.execSQL("delete from UserList where ownermobile=? and useraddr=?", new Object[]{mobile, addr});

        db.close();
    }

    /*
     * 将会话消息保存进数据
     */
    public synchronized void save(ChatMsgEntity chatLog) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();


        // fromaddr is stored after passing the sender through DateConvertUtil.getMobile, so reads
        // that filter on fromaddr (getAllLog, getCountByMobile, updateImg) match only when given
        // the value in that stored form.
        db.execSQL("insert into chatLog(sendname,msgdate,img,msg,isUorMe,fromaddr,msgType,ownermobile) values(?,?,?,?,?,?,?,?)",
                new Object[]{chatLog.getName(), chatLog.getDate(), chatLog.getImg(), chatLog.getMessage(),
                        chatLog.getComMsg(), DateConvertUtil.getMobile(chatLog.getFrom()), chatLog.getMsgType(), chatLog.getOwner()});


        db.close();
    }

    /*
     * 将用户对象保存值数据
     *
     */
    public synchronized void save(FriendMsg user) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Always inserts a new row; nothing in the table keeps useraddr unique per owner, so
        // saving the same peer twice yields two entries, and updateUser or updateNewMsg then
        // changes both.
        db.execSQL("insert into UserList(username,lastchattime,lastmsg,isonline,useraddr,img,ownermobile,isnew) values(?,?,?,?,?,?,?,?)",
                new Object[]{user.getName(), user.getLast_Chat_time(), user.getLast_msg(), user.isOnline(), user.getUserAddr(), user.getHead_img(),user.getOwner(),user.isNewMsg()});

        db.close();
    }

    /*
     * 向数据库保存众多用户对象
     */
    public synchronized void saveAll(List<FriendMsg> users) {
        // A null list is treated as empty. Each user is inserted by its own call to save, which
        // opens and closes the database per row; the nested call works because the lock on this
        // service is reentrant.
        for (int i = 0; users != null && i < users.size(); i++)
            this.save(users.get(i));

    }

    /*
     * 从数据库获取本人发出及接受的消息(这里本人信息是以手机号码分类)
     */
    public synchronized List<ChatMsgEntity> getAllLog(String mobile,String owner) {
        List<ChatMsgEntity> logs = new ArrayList<ChatMsgEntity>();

        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

        // Counts this peer's messages for this owner first; the count becomes the row limit of the
        // second query, so the select returns every match, and a count of zero skips it and
        // returns an empty list.
        Cursor cursor = db.rawQuery("select count(*) from chatLog where fromaddr = ? and ownermobile=? ", new String[]{mobile,owner});
        cursor.moveToFirst();
        Long allnum = cursor.getLong(0);
        cursor.close();

        if (allnum > 0) {


            // datetime(msgdate) sorts by parsed time rather than by text; a msgdate that datetime
            // cannot parse gives NULL, and NULLs sort first in ascending order.
            cursor = db.rawQuery("select * from chatLog where fromaddr = ? and ownermobile=? order by datetime(msgdate) asc limit ?,?",
                    new String[]{mobile,owner, "0", allnum + ""});
            while (cursor.moveToNext()) {
                ChatMsgEntity temp = new ChatMsgEntity();
                temp.setName(cursor.getString(cursor.getColumnIndex("sendname")));
                temp.setDate(cursor.getString(cursor.getColumnIndex("msgdate")));
                temp.setImg(cursor.getInt(cursor.getColumnIndex("img")));
                temp.setMessage(cursor.getString(cursor.getColumnIndex("msg")));
                Log.i("chat", "name=" + temp.getName());
                Log.i("chat","头像id="+temp.getImg());
                Log.i("chat",temp.getMessage());
                temp.setMsgType(cursor.getInt(cursor.getColumnIndex("msgType")));

                // isUorMe "1" marks a received message (comMsg true); any other value is treated
                // as one this user sent.
                if (cursor.getString(cursor.getColumnIndex("isUorMe")).equals("1")) {
                    temp.setComMsg(true);
                    Log.i("chat","接受到的消息");
                } else {
                    temp.setComMsg(false);
                    Log.i("chat","发出去的消息");
                }
                temp.setFrom(cursor.getString(cursor.getColumnIndex("fromaddr")));
                logs.add(temp);
            }
            cursor.close();
        }
        db.close();
        return logs;
    }

    /*
     * 获取用户列表
     * 即会话列表中好友消息列表listview中的数据
     */
    public synchronized List<FriendMsg> getAllUserByMoible(String mobile) {
        List<FriendMsg> users = new ArrayList<FriendMsg>();
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Same count-then-select pattern as getAllLog: the count is the limit, and zero returns an
        // empty list without the second query.
        Cursor cursor = db.rawQuery("select count(*) from UserList where ownermobile=?", new String[]{mobile});
        cursor.moveToFirst();
        Long size = cursor.getLong(0);
        cursor.close();

        if (size > 0) {


            // No order by clause, so entries come back in whatever order SQLite returns them.
            cursor = db.rawQuery("select * from UserList where ownermobile=? limit ?,?",
                    new String[]{mobile, "0", size + ""});
            while (cursor.moveToNext()) {
                FriendMsg temp = new FriendMsg();
                temp.setName(cursor.getString(cursor.getColumnIndex("username")));
                temp.setLast_Chat_time(cursor.getString(cursor.getColumnIndex("lastchattime")));
                temp.setLast_msg(cursor.getString(cursor.getColumnIndex("lastmsg")));
                temp.setUserAddr(cursor.getString(cursor.getColumnIndex("useraddr")));
                temp.setOwner(cursor.getString(cursor.getColumnIndex("ownermobile")));
                temp.setHead_img(cursor.getInt(cursor.getColumnIndex("img")));
                // Both flags come back as text and only "1" counts as true.
                String online = cursor.getString(cursor.getColumnIndex("isonline"));
                String isnew =cursor.getString(cursor.getColumnIndex("isnew"));
                if (online.equals("1"))
                    temp.setOnline(true);
                else
                    temp.setOnline(false);

                if (isnew.equals("1"))
                    temp.setNewMsg(true);
                else
                    temp.setNewMsg(false);

                users.add(temp);
            }
            cursor.close();
        }
        db.close();
        return users;
    }

    /*
     * 获取数据库中有关certainoneId的消息的数量
     */
    public synchronized long getCountByMobile(String certainoneId) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        long count = 0;
        // Counts messages from this address across every owner, since ownermobile is not in the
        // filter; returns 0 if the cursor has no row.
        Cursor cursor = db.rawQuery("select count(*) from chatLog where fromaddr= ?", new String[]{certainoneId});
        if (cursor.moveToFirst()) {
            count = cursor.getLong(0);
        }
        cursor.close();
        db.close();
        return count;
    }

    /*
     *更新用户内容
     */
    public synchronized void updateUser(FriendMsg user) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Matches on owner and address, so every entry for this peer under this owner is
        // rewritten; isonline, useraddr and ownermobile are not changed. If no row matches,
        // nothing is written and no row is added.
        db.execSQL("update UserList set  isnew=?,username=?,img=?,lastchattime=?,lastmsg=? where ownermobile=? and useraddr=?",
                new Object[]{user.isNewMsg(),user.getName(),user.getHead_img(), user.getLast_Chat_time(), user.getLast_msg(), user.getOwner(), user.getUserAddr()});

        db.close();
    }
    //仅跟新是否新消息这一项
    public synchronized void updateNewMsg(FriendMsg user) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Writes only the isnew flag, leaving name, time and last message as stored.
        db.execSQL("update UserList set isnew=? where ownermobile=? and useraddr=?",
                new Object[]{user.isNewMsg(),user.getOwner(), user.getUserAddr()});
        db.close();
    }

    /*
 * 获取用户数
 */
    public synchronized long getUserCount() {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        long count = 0;
        // Counts UserList rows of all owners, not just one account.
        Cursor cursor = db.rawQuery("select count(*) from UserList", null);
        if (cursor.moveToFirst()) {
            count = cursor.getLong(0);
        }
        cursor.close();
        db.close();

        return count;
    }



    public synchronized List<FriendMsg> getUsersByName(String mobile,String content) {
        List<FriendMsg> users = new ArrayList<>();
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // Appending % makes this a prefix match on username; SQLite LIKE ignores ASCII case, and %
        // or _ typed in content act as wildcards. For content "An" it matches "Anna" and "andy".
        String[] paramsm = new String[] { mobile, content + "%" };
        Cursor cursor =db.rawQuery("select * from UserList where ownermobile = ? and username like ?",paramsm);


        while (cursor.moveToNext()) {
            FriendMsg temp = new FriendMsg();
            temp.setName(cursor.getString(cursor.getColumnIndex("username")));
            temp.setLast_Chat_time(cursor.getString(cursor.getColumnIndex("lastchattime")));
            temp.setLast_msg(cursor.getString(cursor.getColumnIndex("lastmsg")));
            temp.setUserAddr(cursor.getString(cursor.getColumnIndex("useraddr")));
            temp.setOwner(cursor.getString(cursor.getColumnIndex("ownermobile")));
            temp.setHead_img(cursor.getInt(cursor.getColumnIndex("img")));
            // isnew is not read here, so newMsg is never set on entries returned by this search.
            String online = cursor.getString(cursor.getColumnIndex("isonline"));
            if (online.equals("1"))
                temp.setOnline(true);
            else
                temp.setOnline(false);
            users.add(temp);
        }
        cursor.close();
        db.close();
        return users;
    }

    public synchronized void updateImg(ChatMsgEntity cme) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Log.i("chat", "开始更新头像.......");
        // Changes only received rows (isUorMe "1") from this address under this owner, so the
        // avatar and name on messages this user sent stay as they were.
        db.execSQL("update chatLog set img=? ,sendname=? where fromaddr=? and isUorMe='1' and ownermobile=?",
                new Object[]{cme.getImg(),cme.getName(),cme.getFrom(),cme.getOwner()});
        Log.i("chat","更新完成。。。。。");
        db.close();
    }
}
