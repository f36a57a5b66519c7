package com.cp.cls_business.app.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cp.base.utils.PriceUtils;
import com.cp.cls_business.app.Common;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One product of the company's library, built from the server's JSON or from a Parcel. The price
 * is kept as the "min-max" string the server takes.
 */
public class Product implements Parcelable {

	private int pid;
	private String title = "";
	private String content = "";
	private String price = "";
	private String thumbImg = "";
	private ArrayList<String> images = new ArrayList<String>();

	public static final Parcelable.Creator<Product> CREATOR = new Creator<Product>() {
		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}

		@Override
		public Product createFromParcel(Parcel source) {
			return new Product(source);
		}
	};

	public Product() {
	}

	/**
	 * "fileUrl" holds the image paths separated by commas; paths without a host get the server's.
	 */
	public Product(JSONObject obj) throws JSONException {
		pid = obj.getInt("id");
		title = obj.optString("title");
		content = obj.optString("content");
		price = obj.optString("price");
		for (String url : obj.optString("fileUrl").split(",")) {
			if (!TextUtils.isEmpty(url)) {
				images.add(Common.getCommonURL(url));
			}
		}
		if (!TextUtils.isEmpty(obj.optString("thumbImg"))) {
			thumbImg = Common.getCommonURL(obj.getString("thumbImg"));
		}
	}

	public Product(Parcel in) {
		pid = in.readInt();
		title = in.readString();
		content = in.readString();
		price = in.readString();
		thumbImg = in.readString();
		in.readStringList(images);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(pid);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(price);
		dest.writeString(thumbImg);
		dest.writeStringList(images);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getPId() {
		return pid;
	}

	public void setPId(int pid) {
		this.pid = pid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setPrice(int min, int max) {
		this.price = min + "-" + max;
	}

	public int getMinPrice() {
		return getPricePart(0);
	}

	public int getMaxPrice() {
		return getPricePart(1);
	}

	private int getPricePart(int index) {
		String[] parts = price.split("-");
		try {
			return parts.length > index ? (int) Float.parseFloat(parts[index]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getPriceString() {
		return PriceUtils.getPriceString(price);
	}

	public void setImages(List<String> images) {
		this.images = new ArrayList<String>(images);
	}

	/**
	 * An empty string when there is no image at that index.
	 */
	public String getImage(int index) {
		return index < images.size() ? images.get(index) : "";
	}

	public String getThumbImg() {
		return thumbImg;
	}
}
