/*
 * Chat time and text helpers built around the "yyyy-MM-dd HH:mm:ss" string that getSystemtime
 * produces. getDate and getTime split it at the space, and the year, month, day, hour and minute
 * getters split those parts further. convertToViewTime turns a stored time into a list label, and
 * convertMsg shortens preview text. showTime decides which messages get a time header, sharing the
 * static currentStopTime with isShow. existNewMsg asks the ChatLogService whether any conversation
 * of the logged-in user is unread.
 */
package com.cyvivex.yifangdong.ui.chat.util;

import android.util.Log;

import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.sqlite.service.ChatLogService;
import com.cyvivex.yifangdong.ui.chat.bean.ChatMsgEntity;
import com.cyvivex.yifangdong.ui.chat.bean.FriendMsg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DateConvertUtil {
	/**
	 * Messages longer than this are cut by convertMsg.
	 */
	public static final int  MSG_MAX_LENGTH = 14;//接收消息列表中最后消息的最大长度
	/**
	 * Minute gap that isShow allows before a new time header.
	 */
	public static final int  MAX_TIME       = 10;
	/**
	 * Time of the last message given a header; static, so every showTime call shares it.
	 */
	public static       String currentStopTime;
	public static String getSystemtime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}

	//将@后面的字符去掉之后返回
	public static String getMobile(String from) {
		// Text before the first '@', e.g. "alice@host/res" gives "alice"; a string without '@'
		// comes back whole.
		return from.split("@")[0];
	}

	//判断是否有新消息
	public static boolean existNewMsg() {
		ChatLogService service = DataCenter.getInstance().getService();
		if(service == null){
			return false;
		}
		// Rows are fetched by the logged-in user's mobile; the first row with newMsg set ends the
		// scan with true.
		List<FriendMsg> friend = service.getAllUserByMoible(DataCenter.getInstance().getUserInfo().mobile);
		if(friend == null || friend.size() <= 0){
			return false;
		}else{
			for(int i = 0;i < friend.size();i++){
				if(friend.get(i).isNewMsg()){
					return true;
				}
			}
		}
		return false;
	}
	//格式化消息内容 消息内容太长，显示在聊天界面时候显示部分
	public static String convertMsg(String msg) {
		StringBuffer message = new StringBuffer();
		// Example: a 20-character message becomes its first 13 characters plus "...", 16 in all; a
		// 14-character one is kept whole.
		if (msg.length() > MSG_MAX_LENGTH) {
			message.append(msg.substring(0, 13)).append("...");
		} else {
			message.append(msg);
		}
		return message.toString();
	}
	
	public static String convertToViewTime(String time){
		//将时间转换为界面显示的时间
		final String nowTime = getSystemtime();
		
		// Same calendar day: the label is only a morning or afternoon word, chosen by whether the
		// hour is below 12.
		if(getDate(time).equals(getDate(nowTime))){
			return Integer.valueOf(getTime(time).split(":")[0])<12?"上午":"下午";
		}else{
			// Same month: a day difference of exactly 1, e.g. 09 then 10, gives "昨天"; any other
			// difference shows the date part.
			if(getYear(time).equals(getYear(nowTime)) && getMonth(time).equals(getMonth(nowTime))){
				final int dt = Integer.valueOf(getDay(time));
				final int nt = Integer.valueOf(getDay(nowTime));
				if(nt - dt == 1){
					return "昨天";
				}else{
					return getDate(time);
				}
			}else{
				// Same year, other month: "昨天" comes back only when today is the 1st and the time
				// falls on the day below treated as the previous month's last, e.g. 2024-04-30
				// seen on 2024-05-01.
				if(getYear(time).equals(getYear(nowTime))){
					final String nowMonth = getMonth(nowTime);
					final String month = getMonth(time);
					if(month.equals("12") && month.equals("01")){
						if(getDay(nowTime).equals("01") && getDay(time).equals("31")){
							return "昨天";
						}
					}else{
						// February is treated as ending on the 28th; months 1, 3, 5, 7, 8 and 10
						// end on the 31st and the rest on the 30th.
						if((Integer.valueOf(month)+1 == Integer.valueOf(nowMonth)) && getDay(nowTime).equals("01")){
							final int t = Integer.valueOf(month);
							if(t == 2){
								if(getDay(time).equals("28")){
									return "昨天";
								}
							}else{
								if(t == 1 || t == 3 || t == 5 || t == 7 || t == 8 || t == 10){
									if(getDay(time).equals("31")){
										return "昨天";
									}
								}else{
									if(getDay(time).equals("30")){
										return "昨天";
									}
								}
							}
						}
					}
					return getDate(time);
				}else{
					// 去年的12月31日，今天是1月1日
					if(Integer.valueOf(getYear(time)) + 1 == Integer.valueOf(getYear(nowTime)) && getMonth(time).equals("12")
							&& getMonth(nowTime).equals("01") && getDay(time).equals("31") && getDay(nowTime).equals("01")){
						return "昨天";
					}
					return getDate(time);
				}
			}
		}
	}

	/**
	 * Precondition for every getter here: exactly one space between date and time. Otherwise
	 * getDate and getTime return "", and the month, day, year, hour and minute getters then fail
	 * on a missing array index.
	 */
	public static String getDate(String datetime) {
		final String[] t = datetime.split(" ");
		if (t != null && t.length == 2){
			return t[0];
		}else{
			return "";
		}
	}
	public static String getTime(String datetime) {
		final String[] t = datetime.split(" ");
		if (t != null && t.length == 2){
			return t[1];
		}else{
			return "";
		}
	}
	public static String getMonth(String datetime) {
		return getDate(datetime).split("-")[1];
	}
	public static String getDay(String datetime) {
		return getDate(datetime).split("-")[2];
	}
	public static String getYear(String datetime) {
		return getDate(datetime).split("-")[0];
	}
	public static String getHour(String datetime) {
		return getTime(datetime).split(":")[0];
	}
	public static String getMinu(String datetime) {
		return getTime(datetime).split(":")[1];
	}
	/**
	 * Two passes in this order: the first compares full timestamps, which isShow parses with
	 * seconds, and the second rewrites each date to "yyyy-MM-dd HH:mm". Reversed, the parse in
	 * isShow would fail.
	 */
	public static void showTime(List<ChatMsgEntity> msgs){
		if(msgs == null || msgs.size() <= 0){
			return;
		}
		// The first message is the reference; each later one at least a whole hour, or more than
		// MAX_TIME minutes, from the last flagged message is flagged and becomes the new
		// reference.
		currentStopTime = msgs.get(0).getDate();
		for(int i = 1;i < msgs.size();i++){
			final ChatMsgEntity cme = msgs.get(i);
			Log.i("Date", "当前时间"+currentStopTime);
			Log.i("Date", "当前时间"+cme.getDate());
			if(isShow(cme.getDate())){
				cme.setShowtime(true);
				currentStopTime = cme.getDate();
			}
		}
		for(int i = 0;i < msgs.size();i++){
			StringBuffer sb = new StringBuffer("");
			final ChatMsgEntity cme = msgs.get(i);
			final String time = cme.getDate();
			sb.append(getDate(time));
			sb.append(" ");
			sb.append(getHour(time));
			sb.append(":");
			sb.append(getMinu(time));
			cme.setDate(sb.toString());
		}
		Log.i("Date", "-----------------------");
	}
	
	/**
	 * The absolute gap is split into whole days, leftover hours and leftover minutes. Example:
	 * 10:00:00 to 10:11:00 is 11 minutes, true; 10:00:00 to 10:10:59 is 10 minutes, false; 12:00
	 * to 13:05 has hour 1, true. A null date gives false.
	 */
	private static boolean isShow(String date){
		if(date == null){
			return false;
		}else{
			final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date previous = null;
			Date now = null;
			try {
				previous = df.parse(currentStopTime);
				now = df.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long l = 0;
			if(now.getTime() > previous.getTime()){
				l = now.getTime() - previous.getTime();
			}else{
				l = previous.getTime() - now.getTime();
			}
			final long day=l/(24*60*60*1000);
			final long hour=(l/(60*60*1000)-day*24);
			final long min=((l/(60*1000))-day*24*60-hour*60);
			Log.i("Date", "day="+day);
			Log.i("Date", "hour="+hour);
			Log.i("Date", "min="+min);
			return day > 0 ? true : (hour > 0 ? true : (min > MAX_TIME ? true : false));
		}
	}
}
