/*
 * Holds one chat message as a serializable entity, which MessageDao stores in the Message table
 * and which can also be built from server JSON. The JSON constructors choose the content field by
 * message type, parse the creation time into epoch milliseconds and set the owner to the signed-in
 * user. MessageDao uses the ten-argument constructor when it reads rows. getCreatedText turns the
 * stored time into a relative label for display.
 */
package com.cp.cls_business.db;

import android.util.Log;

import com.cp.cls_business.app.user.UserCenter;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {
	private static final String TAG = "Message";
	/******************************************************/
	// 消息的类型：普通文字消息、语音消息、图片消息、订单消息、
	public static final int TYPE_TEXT = 1, TYPE_AUDIO = 2, TYPE_IMAGE = 3,
			TYPE_ORDER = 4;
	/**
	 * 对方发来的消息，自己发出去的消息
	 */
	public static final int MESSAGE_FROM = 0, MESSAGE_TO = 1;

	/******************************************************/
	public static final int SENDING = -1, SEND_FAILURE = -2;
	public static final int SEND_PREPARE = 0, SEND_SUCCESS = 1;

	/**
	 * 消息所属主体
	 */
	private int owner;
	/**
	 * 会话目标
	 */
	private int target;
	/**
	 * 消息的类型：普通文字消息、语音消息、图片消息、订单消息、
	 */
	private int type;
	/**
	 * 文字消息 -> 消息的文字内容
	 * 
	 * 语音消息 -> 语音的路径
	 * 
	 * 图片消息 -> 图片的路径
	 * 
	 * 订单消息 -> 订单号
	 */
	private String content;
	/**
	 * 语音消息的时间长度
	 */
	private int time;
	/**
	 * 发布的时间(13位)
	 */
	private long created;
	/**
	 * 会话ID
	 */
	private int rqmid;
	/**
	 * Primary key in MessageDao; JSON messages take it from "id".
	 */
	private String uuid;

	/**
	 * Compared against 0 by isFrom; the JSON constructors fill it from the "target" key.
	 */
	private int from;

	/**
	 * Holds one of SENDING, SEND_FAILURE, SEND_PREPARE or SEND_SUCCESS. It stays 0 for messages
	 * built from JSON.
	 */
	private int status;

	public Message() {
		// The values are non-null because MessageDao binds uuid and content with bindString, and
		// the table columns are NOT NULL.
		uuid = "";
		owner = 0;
		target = 0;
		from = 0;
		type = TYPE_TEXT;
		content = "";
		time = 0;
		created = 0;
		rqmid = 0;
		status = 0;
	}

	/**
	 * The argument order differs from the column order: MessageDao.readEntity passes rqmid second
	 * although it is stored in column 8.
	 */
	public Message(String uuid, int rqmid, int owner, int target, int from,
			int type, String content, int time, long created, int status) {
		super();
		this.uuid = uuid;
		this.owner = owner;
		this.target = target;
		this.from = from;
		this.type = type;
		this.content = content;
		this.time = time;
		this.created = created;
		this.rqmid = rqmid;
		this.status = status;
	}

	public Message(final JSONObject object, final Record record)
			throws JSONException, ParseException {
		// Every parsed message is written to the error log with its full JSON.
		Log.e(TAG, "response:" + object.toString());
		this.uuid = object.getString("id");
		// The owner is always the current user, whatever the JSON holds.
		this.owner = UserCenter.getInstance().getUserInfo().getId();
		this.target = record.getTarget();
		// The server's "target" becomes from, while target comes from the record that is passed
		// in.
		this.from = object.getInt("target");
		this.type = object.getInt("type");
		// For audio, the "content" key carries the duration; a missing or non-integer value falls
		// back to 1.
		if (type == TYPE_AUDIO) {
			this.content = object.getString("fileUrl");
			try {
				this.time = object.getInt("content");
			} catch (JSONException e) {
				time = 1;
			}
		} else if (type == TYPE_IMAGE) {
			this.content = object.getString("fileUrl");
		} else if (type == TYPE_ORDER) {
			this.content = object.getString("orderNo");
		} else {
			this.content = object.getString("content");
			this.time = 0;
		}
		// createtime must match yyyy-MM-dd HH:mm:ss or a ParseException is thrown; it is read in
		// the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.created = sdf.parse(object.getString("createtime")).getTime();
		// The conversation id comes from the record rather than from the JSON.
		this.rqmid = record.getId();
	}

	/**
	 * Unlike the record-based constructor, this one leaves target and rqmid at 0, and a missing
	 * image "fileUrl" gives an empty string instead of an exception.
	 */
	public Message(final JSONObject object) throws JSONException,
			ParseException {
		this.uuid = object.getString("id");
		this.owner = UserCenter.getInstance().getUserInfo().getId();
		this.from = object.getInt("target");
		this.type = object.getInt("type");
		if (type == TYPE_AUDIO) {
			this.content = object.getString("fileUrl");
			try {
				this.time = object.getInt("content");
			} catch (JSONException e) {
				time = 1;
			}
		} else if (type == TYPE_IMAGE) {
			this.content = object.has("fileUrl") ? object.getString("fileUrl")
					: "";
		} else if (type == TYPE_ORDER) {
			this.content = object.getString("orderNo");
		} else {
			this.content = object.getString("content");
			this.time = 0;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.created = sdf.parse(object.getString("createtime")).getTime();
	}

	public int getRqmid() {
		return rqmid;
	}

	public void setRqmid(int rqmid) {
		this.rqmid = rqmid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	/**
	 * True when from is 0, which is the MESSAGE_FROM value.
	 */
	public boolean isFrom() {
		return from == 0;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getOwner() {
		return owner;
	}

	public void setOwner(int owner) {
		this.owner = owner;
	}

	public int getTarget() {
		return target;
	}

	public void setTarget(int target) {
		this.target = target;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Turns created into a relative label. Days are counted as whole local days ((millis + zone
	 * offset) / 86400000), so the day boundary is local midnight. Examples by age in seconds: 200 gives 3分钟前;
	 * 1000 gives (1000/300)*5 = 15分钟前; 2400 gives 半小时前; 10800 gives 3小时前; 28800 gives
	 * (28800/21600)*6 = 6小时前. A future timestamp gives a negative distance and shows 刚刚.
	 */
	public String getCreatedText() {
		long now = System.currentTimeMillis();
		long created = getCreated();
		long distance = (now - created) / 1000;
		TimeZone tz = TimeZone.getDefault();
		// Whole local day numbers are subtracted, so 23:59 and 00:01 on the next day differ by one
		// even though they are two minutes apart.
		long date = ((now + tz.getOffset(now)) / (24 * 60 * 60 * 1000))
				- ((created + tz.getOffset(created)) / (24 * 60 * 60 * 1000));
		String text;
		// A day difference of 0 or less, which includes future times, uses the minute and hour
		// scale.
		if (date <= 0) {
			// 在同一天
			if (distance <= 60) {
				text = "刚刚";
			} else if (distance <= (60 * 5)) {
				// 五分钟内
				text = (distance / 60) + "分钟前";
			} else if (distance <= (60 * 30)) {
				// 半小时内
				text = (distance / (60 * 5)) * 5 + "分钟前";
			} else if (distance < (60 * 60)) {
				// 一小时内
				text = "半小时前";
			} else if (distance < (60 * 60 * 7)) {
				// Below 7 hours the exact hour count is shown, so 25199 s gives 6小时前; from 25200 s
				// the count is rounded down to a multiple of 6, so 50000 s gives 12小时前.
				text = (distance / 3600) + "小时前";
			} else {
				text = ((distance / (3600 * 6)) * 6) + "小时前";
			}
		} else {
			if (date == 1) {
				text = "昨天";
			} else if (date == 2) {
				text = "前天";
			} else if (date < 7) {
				text = date + "天前";
			} else {
				Date createdDate = new Date(created);
				Date nowDate = new Date();
				// Dates a week or more old show month and day when the year matches the current
				// year, and otherwise include the year as well.
				if (createdDate.getYear() == nowDate.getYear()) {
					SimpleDateFormat sdf = new SimpleDateFormat("M月d日");
					text = sdf.format(createdDate);
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日");
					text = sdf.format(createdDate);
				}
			}
		}
		return text;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "Message [uuid=" + uuid + ", owner=" + owner + ", target="
				+ target + ", from=" + from + ", type=" + type + ", content="
				+ content + ", time=" + time + ", created=" + created
				+ ", rqmid=" + rqmid + "]";
	}
}
