/*
 * Shows the comments on one house as a list, each with its nested replies, and lets a logged-in
 * user reply to a comment or to a reply. onCreate calls init, which reads the house and an
 * optional JSON comment list from the intent extras and attaches the adapter; every onResume then
 * posts the house id to the comments service and refills the shared comments list in place.
 * Replies are typed into one shared EditText whose key listener is re-bound by whichever row was
 * tapped last. Enter builds a Comment, pubComment posts it, and the handler files the comment the
 * server returns under its parent or appends it to the list.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import com.cyvivex.yifangdong.bean.Urls;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.Comment;
import com.cyvivex.yifangdong.bean.CommentListResponse;
import com.cyvivex.yifangdong.bean.CommentResponse;
import com.cyvivex.yifangdong.bean.ErrorResponse;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.ui.auth.LoginActivity;
import com.cyvivex.yifangdong.ui.base.BaseActivity;
import com.cyvivex.yifangdong.util.HAUtils;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDetailActivity extends BaseActivity
{
	/**
	 * Set in init only when the intent has extras; its id goes into every request and every reply
	 * built here.
	 */
	private HouseInfo info;

	protected static final int REPLY_DONE = 1;

	/**
	 * Backs the adapter, which reads this field on each call, so init may swap in the parsed list
	 * before the adapter exists; requestComments clears and refills this same object.
	 */
	private List<Comment> comments = new ArrayList<Comment>();

	private ListView commentListView;

	private ListAdapter commentAdapter;

	/**
	 * Created with the no-argument constructor while the activity is constructed, so messages are
	 * handled on that thread's looper, where touching the list and adapter is allowed.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch(msg.what)
			{
				case REPLY_DONE:
				{
					// A reply whose commentid equals a top-level comment's id is added to that
					// comment's nested list; for example a reply with commentid 7 goes under
					// comment 7. With no match it is appended as a new top-level comment.
					Comment comment = (Comment) msg.obj;
					Trace.e("发送的评论" + comment);
					for(Comment c : comments)
					{
						if(c.id == comment.commentid)
						{
							Trace.e("原有的评论" + comment);
							c.comments.add(comment);
							((BaseAdapter)commentAdapter).notifyDataSetChanged();
							// Returning here stops the fall-through append below, so a matched
							// reply is added only once.
							return;
						}
					}
					comments.add(comment);
					((BaseAdapter)commentAdapter).notifyDataSetChanged();
					break;
				}
				default:
					break;
			}
		};
	};

	private EditText replyEdit;

	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_comment_detail);
		super.onCreate(savedInstanceState);

		// Adjust-resize shrinks the window when the keyboard opens, so the reply box is not
		// covered.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		init();
	}

	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume refreshes the list after returning from DoCommentActivity or
		// login.
		requestComments();
	};

	/**
	 * Runs for the right title-bar button labelled in init: authenticated users go to
	 * DoCommentActivity with the house id, others go to login.
	 */
	public void funcAction(View v)
	{
		super.funcAction(v);
		Intent intent = new Intent();
		if(DataCenter.getInstance().isAuth())
		{
			intent.setClass(this, DoCommentActivity.class);
			intent.putExtra("houseid", info.id);
			startActivity(intent);
		}
		else
		{
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		}
	};

	private void init()
	{
		setTitle("评论详情");
		right_nav_tv.setVisibility(View.VISIBLE);
		right_nav_tv.setText("评论");

		
		
		replyEdit = (EditText) findViewById(R.id.et_reply);
		
		Bundle bd = getIntent().getExtras();
		if(bd != null)
		{
			info = (HouseInfo) bd.get("housedetail");
			String commentStr = bd.getString("comments");
			if(commentStr != null)
			{
				// Lenient parsing: unknown fields ignored, unquoted field names allowed, a single
				// value accepted as an array, an empty array read as null. Any parse error is
				// swallowed and leaves the initial empty list.
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
				mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
				mapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);
				try
				{
					CommentListResponse response = mapper.readValue(commentStr, CommentListResponse.class);
					// This may set the field to null when the response has no comments; getCount
					// guards against that.
					comments = response.comments;
				}
				catch(Exception e)
				{
				}
			}
			
			LinearLayout bodyLayout = (LinearLayout) findViewById(R.id.body_layout);
			// The list view comes from a separately inflated layout added to body_layout, and the
			// adapter is created only in this branch.
			View root = getLayoutInflater().inflate(R.layout.include_sub_listview, null);
			bodyLayout.addView(root);
			commentListView = (ListView) root.findViewById(R.id.listview);

			commentAdapter = new CommentDetailListAdapter();

			commentListView.setAdapter(commentAdapter);
		}

	}

	/**
	 * Hides the keyboard only when the input method manager reports itself active.
	 */
	private void hideInputSoftKeyBoard(View v)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(inputMethodManager.isActive())
		{
			inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	/**
	 * Posts {"houseCondition":{"houseid":id}} and, on a parseable reply, replaces the list
	 * contents and refreshes the adapter.
	 */
	private void requestComments()
	{
		JSONObject al = new JSONObject();
		JSONObject d = new JSONObject();
		try
		{
			d.put("houseid", info.id);
			al.put("houseCondition", d);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		StringEntity entity = null;
		try
		{
			entity = new StringEntity(al.toString(), "utf-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		Trace.e("request:" + al.toString());
		HttpClient.getInstance().post("services/util/utilsvr/getcomments", entity, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody)
			{
				// Decoded with the platform default charset, although the request body is sent as
				// UTF-8.
				String result = new String(responseBody);
				Trace.e("评论列表为" + result);
				
				if(!TextUtils.isEmpty(result))
				{
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
					mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
					mapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);
					try
					{
						// Strips the outer wrapper before parsing:
						// {"comment":{"size":2,"comments":[...]}} loses its leading {"comment":
						// here and its final closing brace on the next line, leaving
						// {"size":2,"comments":[...]}.
						result = result.replaceFirst("\\s*\\{\\s*\"comment\"\\s*:","").trim();
						result = result.substring(0, result.length()-1);
						CommentListResponse response = mapper.readValue(result, CommentListResponse.class);
						if(response != null)
						{
							// A size of 0 keeps the comments already shown; the adapter is still
							// notified either way.
							if(response.size > 0)
							{
								Trace.e("2 bingo");
								Trace.e("评论请求成功");
								
								try
								{
									comments.clear();
									comments.addAll(response.comments);
								}
								catch(Exception e)
								{
								}
							}

							((BaseAdapter)commentAdapter).notifyDataSetChanged();
						}
						
					}
					catch(IOException e)
					{
						e.printStackTrace();
						// When the trimmed text is not a comment list, the same text is parsed
						// again as an ErrorResponse.
						ErrorResponse errorResponse = null;
						try
						{
							errorResponse = mapper.readValue(result, ErrorResponse.class);
						}
						catch(IOException e1)
						{
							e1.printStackTrace();
						}
						if(errorResponse != null && errorResponse.Fault != null)
						{
							String code = errorResponse.Fault.Code;
							
						}
						
					}
					
				}

			}

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error)
			{
				// Failures are only logged; the list keeps its current contents.
				if(responseBody != null)
				{
					String result = new String(responseBody);
					Trace.e(result);
				}

			}
		});
	}

	/**
	 * The keyboard is hidden and the box cleared before the login check, so a logged-out user
	 * loses the typed text. The body sent is {"comment":{replyid, content, houseid, commentid?,
	 * repliedid?}}.
	 */
	private void pubComment(Comment comment)
	{

		hideInputSoftKeyBoard(replyEdit);
		replyEdit.setText("");
		replyEdit.setVisibility(View.INVISIBLE);
		JSONObject al = new JSONObject();
		JSONObject d = new JSONObject();
		try
		{
			DataCenter.getInstance().getUserInfo();
			if(!Util.islogin())
			{
				Util.requistLogin(this);
				return;
			}

			d.put("replyid", comment.replyid);
			d.put("content", comment.content);
			d.put("houseid", info.id);
			// -1 in commentid or repliedid means that field is left out of the request.
			if(comment.commentid != -1)
			{
				d.put("commentid", comment.commentid);
			}
			if(comment.repliedid != -1)
			{
				d.put("repliedid", comment.repliedid);
			}
			al.put("comment", d);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		StringEntity entity = null;
		try
		{
			entity = new StringEntity(al.toString(), "utf-8");
			Trace.e("评论请求参数为" + al);
		}
		catch(UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		HttpClient.getInstance().post("services/usr/usersvr/addcomment", entity, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
			{
				String result = new String(responseBody);
				Trace.e("评论的返回结果为" + result);
				// When the result calls for a new login, nothing further happens here.
				if(!Util.checkIfNeedRelogin(result))
				{
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
					CommentResponse response = null;
					try
					{
						response = mapper.readValue(result, CommentResponse.class);
						Trace.e("响应结果为" + response);
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}

					// A comment echoed back by the server goes to the handler, which merges it
					// into the list; a missing comment or a parse failure shows a failure toast
					// instead.
					if(response != null && response.comment != null)
					{
						Message msg = new Message();
						msg.what = REPLY_DONE;
						msg.obj = response.comment;
						handler.sendMessage(msg);

					}
					else{
						Util.showToast("评论失败，请稍后重试");
					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
				if(responseBody != null)
				{
					String result = new String(responseBody);
					Trace.e(result);
				}
				Util.showToast("服务器错误:"+statusCode);

			}
		});
	}

	/**
	 * Clears the shared box, shows it with a reply hint and forces the soft keyboard open on it.
	 */
	private void showReplyEdit()
	{
		replyEdit.setText("");
		replyEdit.setHint("回复");
		replyEdit.setVisibility(View.VISIBLE);
		replyEdit.setFocusable(true);
		replyEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(replyEdit, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Items are read straight from the comments field by position, which is why getItem and
	 * getItemId return fixed values.
	 */
	private class CommentDetailListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return comments == null ? 0 : comments.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final int index = position;
			// Recycled rows are reused, so every field and the reply container below must be reset
			// for the new position.
			if(convertView == null)
			{
				convertView = (RelativeLayout) getLayoutInflater().inflate(R.layout.comment_item, null);
			}

			final Comment data = comments.get(position);
			convertView.setClickable(true);
			// Each tap installs a new key listener on the shared box, replacing the previous one,
			// so Enter replies to the row tapped last.
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(!Util.islogin())
					{
						Util.requistLogin(CommentDetailActivity.this);
					}
					else
					{
						showReplyEdit();
						replyEdit.setOnKeyListener(new View.OnKeyListener()
						{
							public boolean onKey(View v, int keyCode, KeyEvent event)
							{
								if((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
								{
									Comment comment = new Comment();
									// A reply to a top-level comment carries that comment's id as
									// commentid and its author's replyid as repliedid; for comment
									// id 7 by user 3, the reply has commentid 7 and repliedid 3.
									comment.commentid = comments.get(index).id;
									comment.houseid = info.id;
									comment.replyid = DataCenter.getInstance().getUserInfo().id;
									comment.repliedid = comments.get(index).replyid;
									comment.content = replyEdit.getText().toString();

									// Empty text is not sent: the box is cleared and hidden, the
									// keyboard closed and a toast shown.
									if(comment != null && !TextUtils.isEmpty(comment.content))
									{
										replyEdit.setText("");
										hideInputSoftKeyBoard(v);
										replyEdit.setVisibility(View.INVISIBLE);
										pubComment(comment);
									}
									else
									{
										replyEdit.setText("");
										hideInputSoftKeyBoard(v);
										replyEdit.setVisibility(View.INVISIBLE);
										Util.showToast("内容不能为空");
										InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										if(inputMethodManager.isActive())
										{
											inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
										}
										replyEdit.setVisibility(View.INVISIBLE);
										hideInputSoftKeyBoard(v);
									}
								}
								// Because this listener returns true for every key, delete is not
								// handled by the widget and is done by hand: "abc" becomes "ab"
								// with the cursor at 2.
								if((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN))
								{
									String txt = replyEdit.getText().toString();
									if(txt != null && !txt.isEmpty())
									{
										replyEdit.setText(txt.substring(0, txt.length() - 1));
										replyEdit.setSelection(txt.length() - 1);
									}
								}
								// Consuming every key event means only Enter and delete have an
								// effect while this listener is bound.
								return true;
							}
						});
					}
				}
			});
			TextView tv_content = (TextView) convertView.findViewById(R.id.cm_content);
			tv_content.setText(data.content);

			TextView tv_date = (TextView) convertView.findViewById(R.id.cm_date);
			RoundedImageView logoview = (RoundedImageView) convertView.findViewById(R.id.userlogoimg);
			try
			{
				// Avatar URL built from the comment's photoid; any exception is swallowed, and
				// while loading the default user logo shows.
				String url = Urls.BASE_URL + "/service/fileOperate/download?fileid=" + comments.get(position).photoid;
				Glide.with(CommentDetailActivity.this).load(url).placeholder(R.drawable.userlogo).centerCrop().into(logoview);
			}
			catch(Exception e)
			{
			}
			// Reformats the creation time from full date and seconds down to month-day
			// hour:minute.
			tv_date.setText(HAUtils.getDateString(data.createtime, "yyyy-MM-dd HH:mm:ss", "MM-dd HH:mm"));

			TextView tv_name = (TextView) convertView.findViewById(R.id.cm_name);
			tv_name.setText(data.replyname);
			List<Comment> replys = comments.get(position).comments;

			// 回复
			TextView tv_repcount = (TextView) convertView.findViewById(R.id.reply_count);
			// The reply container is emptied and rebuilt on every bind, since a recycled view may
			// still hold another row's replies.
			if(replys != null && replys.size() > 0)
			{
				tv_repcount.setText("评论" + replys.size());
				LinearLayout l = (LinearLayout) convertView.findViewById(R.id.reply_layout);
				l.removeAllViews();
				for(int i = 0; i < replys.size(); i++)
				{
					Trace.e("正在加入第" + i + "条回复");

					LinearLayout rl = (LinearLayout) getLayoutInflater().inflate(R.layout.view_reply_item, null);
					TextView tv_rep = (TextView) rl.findViewById(R.id.reply_txt);
					Trace.e("tv_rep" + (tv_rep == null));
					// Each line reads replier name, the separator word, replied-to name, a colon
					// and the content.
					tv_rep.setText(replys.get(i).replyname + "评论" + replys.get(i).repliedname + ":" + replys.get(i).content);

					Trace.e("linerlayout" + (l == null));
					l.addView(rl);

					Trace.e("已加入第" + i + "条回复" + String.valueOf(replys.get(i)));

					// Captured per iteration so each reply's click listener targets that reply's
					// author, not the last one in the loop.
					final Comment cmt = replys.get(i);
					tv_rep.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(!Util.islogin())
							{
								Util.requistLogin(CommentDetailActivity.this);
							}
							else
							{
								showReplyEdit();
								replyEdit.setOnKeyListener(new View.OnKeyListener()
								{
									public boolean onKey(View v, int keyCode, KeyEvent event)
									{
										if((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
										{
											Comment comment = new Comment();
											// commentid stays the enclosing top-level comment's id
											// while repliedid is the tapped reply's author, so the
											// handler files the answer in the same thread.
											comment.commentid = comments.get(index).id;
											comment.houseid = info.id;
											comment.replyid = DataCenter.getInstance().getUserInfo().id;
											comment.repliedid = cmt.replyid;
											comment.content = replyEdit.getText().toString();

											if(comment != null && !TextUtils.isEmpty(comment.content))
											{
												replyEdit.setVisibility(View.INVISIBLE);
												pubComment(comment);
											}
											else
											{
												replyEdit.setVisibility(View.INVISIBLE);
												hideInputSoftKeyBoard(replyEdit);
												Util.showToast("内容不能为空");
												InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
												if(inputMethodManager.isActive())
												{
													inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
												}
												replyEdit.setVisibility(View.INVISIBLE);
											}
										}
										// Only Enter is taken here; other keys, delete among them,
										// edit the text as usual.
										return keyCode == KeyEvent.KEYCODE_ENTER;
									}
								});
							}
						}
					});
				}
			}
			else
			{
				// Clears the count and replies a recycled view may have kept from a row that had
				// replies.
				tv_repcount.setText("");
				((LinearLayout) convertView.findViewById(R.id.reply_layout)).removeAllViews();
			}

			return convertView;
		}
	}
}
