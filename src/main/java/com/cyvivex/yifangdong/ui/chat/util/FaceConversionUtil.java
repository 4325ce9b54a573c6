/*
 * Builds the emoji data from the bundled table and then serves it. getFileText fills the shared
 * page list and the code-to-drawable map. The pager reads the pages, and getExpressionString uses
 * the map to swap bracketed codes for image spans sized by getFace. Until getFileText has run,
 * both are empty: messages show their codes as plain text and the pager has no pages. The state is
 * static and shared by every caller.
 */
package com.cyvivex.yifangdong.ui.chat.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.ui.chat.bean.ChatEmoji;
import com.cyvivex.yifangdong.util.Trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换: the emoji table, its pages for the emoji pager, and code text ↔ image spans.
 * The table is the assets file "emoji", one "<drawable name>,<code text>" per line
 * (e.g. "emoji_1,[微笑]").
 */
public class FaceConversionUtil {
	/** 每页表情数, plus the delete key makes 3 rows of the 7-column grid */
	private static final int PAGE_SIZE = 20;
	/** 表情图片显示大小(dp) */
	private static final int FACE_SIZE = 20;
	/**
	 * Matches one bracketed token with no brackets inside, so in "[[微笑]" the match is "[微笑]",
	 * starting at the second bracket.
	 */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

	/** 分页后的表情, each page PAGE_SIZE emojis (blank cells pad the last) and the delete key */
	public static List<List<ChatEmoji>> emojiLists = new ArrayList<List<ChatEmoji>>();
	/** code text → drawable id */
	private static Map<String, Integer> emojiMap = new HashMap<String, Integer>();

	/**
	 * 读取表情配置文件 and rebuilds the pages.
	 */
	public static void getFileText(Context context) {
		// Filled as locals and assigned to the fields only at the end, so if reading fails partway
		// the fields still get whatever lines were read before the failure.
		List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();
		Map<String, Integer> map = new HashMap<String, Integer>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open("emoji"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int comma = line.indexOf(',');
				// A line with no comma (-1) or starting with one (0) has no drawable name and is
				// skipped; later commas stay in the code text, e.g. "a,b,c" gives name "a" and
				// code "b,c".
				if (comma <= 0) {
					continue;
				}
				String name = line.substring(0, comma);
				String character = line.substring(comma + 1);
				// A name with no matching drawable resolves to 0 and is dropped from both the
				// pages and the map. A code listed twice gets two cells, but the map keeps the
				// later line's id.
				int id = context.getResources().getIdentifier(name, "drawable",
						context.getPackageName());
				if (id != 0) {
					emojis.add(new ChatEmoji(id, character));
					map.put(character, id);
				}
			}
			reader.close();
		} catch (IOException e) {
			Trace.e("读取表情文件失败: " + e);
		}

		List<List<ChatEmoji>> pages = new ArrayList<List<ChatEmoji>>();
		// Example: 45 emojis give pages starting at 0, 20 and 40. The last holds 5 real cells and
		// 15 blanks. Every page then ends with the delete key, so each has 21 cells. An empty
		// table gives no pages.
		for (int start = 0; start < emojis.size(); start += PAGE_SIZE) {
			List<ChatEmoji> page = new ArrayList<ChatEmoji>(
					emojis.subList(start, Math.min(start + PAGE_SIZE, emojis.size())));
			while (page.size() < PAGE_SIZE) {
				page.add(new ChatEmoji(0, ""));
			}
			page.add(new ChatEmoji(R.drawable.face_del_icon, ""));
			pages.add(page);
		}
		emojiLists = pages;
		emojiMap = map;
	}

	/**
	 * 添加表情: the code text as a SpannableString showing the emoji image.
	 */
	public static SpannableString addFace(Context context, int imgId, String spannableString) {
		// The image covers the whole text on screen while the characters stay in the string, so
		// copying the result copies the code text.
		SpannableString spannable = new SpannableString(spannableString);
		spannable.setSpan(new ImageSpan(getFace(context, imgId)), 0,
				spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * 把消息中的表情代码换成表情图片; unknown codes stay text.
	 */
	public static SpannableString getExpressionString(Context context, String str) {
		SpannableString spannable = new SpannableString(str);
		Matcher matcher = FACE_PATTERN.matcher(str);
		while (matcher.find()) {
			// An unknown code such as "[abc]" maps to null and stays text; each known match calls
			// getFace again and gets its own sized drawable.
			Integer id = emojiMap.get(matcher.group());
			if (id != null) {
				spannable.setSpan(new ImageSpan(getFace(context, id)), matcher.start(),
						matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	private static Drawable getFace(Context context, int imgId) {
		Drawable drawable = context.getResources().getDrawable(imgId);
		// Converts FACE_SIZE dp to pixels: at density 2.75, 20 dp is 55 px, and the cast drops any
		// fraction.
		int size = (int) (FACE_SIZE * context.getResources().getDisplayMetrics().density);
		// ImageSpan draws within the drawable's bounds, which start empty, so without this the
		// emoji would not show.
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}
}
