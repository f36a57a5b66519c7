/*
 * Holds one signed-in seller's profile and company details as mutable fields with getters and
 * setters, and moves them between three forms. fromLogin fills an existing instance from a login
 * response that has a "seller" object and an optional "company" object. toJSON and fromJSON turn
 * the profile into a JSON string and back, using the same keys so the two round-trip. attach
 * copies another instance field by field. String fields start as empty strings and numeric fields
 * as zero, and clear returns most of them to those values.
 */
package com.cp.cls_business.app.user;

import com.cp.cls_business.app.Common;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserInfo {
	private static final String TAG = "UserInfo";
	private String account = "";
	private String phone = "";
	private String password = "";
	private String realName = "";
	private String nickName = "";
	private String avatar = "";
	private int id = 0;
	private String province = "";
	private String city = "";
	private String district = "";
	private String licence = "";
	private String licenceurl = "";
	private String companyName = "";
	private int companyId = 0;
	private String detailedAddress="";
	private int quota = 0;
	private double comdeposit = 0.0;// 公司保证金
	private int enabled = 0;
	/**
	 * Starts at the Java default of 0 until set; the JSON and login readers both narrow a double
	 * to float before storing it here.
	 */
	private float rank;// 星级
	private int comadmin;
	private int type;
	
	/**
	 * Resets the profile and company fields to their initial values but leaves account, phone,
	 * password, rank, comadmin and type as they were, so those survive a clear.
	 */
	public void clear() {
		realName = "";
		nickName = "";
		avatar = "";
		id = 0;
		province = "";
		city = "";
		district = "";
		licence = "";
		licenceurl = "";
		companyName = "";
		detailedAddress="";
		companyId = 0;
		quota = 0;
		comdeposit = 0.0;// 公司保证金
		enabled = 0;
	}
	
	/**
	 * Overwrites each instance field with the value read through u's getters, so afterwards this
	 * object matches u; the strings are shared references, which is harmless because String is
	 * immutable.
	 */
	public void attach(UserInfo u) {
		this.account = u.getAccount();
		this.phone = u.getPhone();
		this.password = u.getPassword();
		this.realName = u.getRealName();
		this.nickName = u.getNickName();
		this.avatar = u.getAvatar();
		this.id = u.getId();
		this.province = u.getProvince();
		this.city = u.getCity();
		this.district = u.getDistrict();
		this.licence = u.getLicence();
		this.licenceurl = u.getLicenceurl();
		this.companyName = u.getCompanyName();
		this.companyId = u.getCompanyId();
		this.quota = u.getQuota();
		this.comdeposit = u.getComdeposit();// 公司保证金
		this.enabled = u.getEnabled();
		this.rank=u.getRank();
		this.comadmin=u.getComadmin();
		this.type=u.getType();
		this.detailedAddress=u.getDetailedAddress();
	}
	public String getDetailedAddress() {
		return detailedAddress;
	}

	public void setDetailedAddress(String detailedAddress) {
		
		this.detailedAddress = detailedAddress;
	}
	
	public float getRank() {
		return rank;
	}

	public void setRank(float rank) {
		this.rank = rank;
	}

	public int getEnabled() {
		return enabled;
	}

	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}

	public double getComdeposit() {
		return comdeposit;
	}

	public void setComdeposit(double comdeposit) {
		this.comdeposit = comdeposit;
	}

	public int getQuota() {
		return quota;
	}

	public void setQuota(int quota) {
		this.quota = quota;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setComadmin(int comadmin){
		this.comadmin=comadmin;
	}
	public int getComadmin() {
		return comadmin;
	}
	
	public String getAbsAvatar() {
		return Common.getCommonURL(this.avatar);
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getLicence() {
		return licence;
	}

	public void setLicence(String licence) {
		this.licence = licence;
	}

	public String getLicenceurl() {
		return licenceurl;
	}

	/**
	 * Resolves the stored licence path the same way getAbsAvatar resolves the avatar.
	 */
	public String getAbsLicenceurl() {
		return Common.getCommonURL(this.licenceurl);
	}

	public void setLicenceurl(String licenceurl) {
		this.licenceurl = licenceurl;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}
	
	/**
	 * 判断是否绑定公司
	 */
	public boolean hasCompany() {
		// Only a strictly positive companyId counts; the default 0, as after clear or when
		// fromLogin finds no "comid", gives false.
		boolean has = false;
		if (this.companyId > 0)
			has = true;
		return has;
	}

	/**
	 * Writes every field, with detailedAddress under the key "addr" rather than its field name; if
	 * a put throws, the stack trace is printed and the object built so far is still serialized.
	 */
	public String toJSON() {
		JSONObject user = new JSONObject();
		try {
			user.put("account", account);
			user.put("phone", phone);
			user.put("password", password);
			user.put("realName", realName);
			user.put("nickName", nickName);
			user.put("avatar", avatar);
			user.put("comadmin", comadmin);
			user.put("id", id);
			user.put("province", province);
			user.put("city", city);
			user.put("district", district);
			user.put("licence", licence);
			user.put("licenceurl", licenceurl);
			user.put("companyName", companyName);
			user.put("companyId", companyId);
			user.put("quota", quota);
			user.put("comdeposit", comdeposit);
			user.put("enabled", enabled);
			user.put("rank", rank);
			user.put("type", type);
			user.put("addr", detailedAddress);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user.toString();
	}

	/**
	 * Reads the keys toJSON writes. All but "type" and "addr" are required: the first missing or
	 * mistyped one throws JSONException, which is caught, so every setter after it is skipped and
	 * those fields keep their defaults while the partly filled object is still returned. Example:
	 * a string lacking "city" yields account through province set, but city, district and
	 * everything after them, including type and addr, left empty or zero.
	 */
	public static UserInfo fromJSON(String json) {
		UserInfo u = new UserInfo();
		JSONTokener tokener = new JSONTokener(json);
		try {
			JSONObject jsonObject = (JSONObject) tokener.nextValue();

			u.setAccount(jsonObject.getString("account"));
			u.setPhone(jsonObject.getString("phone"));
			u.setPassword(jsonObject.getString("password"));
			u.setRealName(jsonObject.getString("realName"));
			u.setNickName(jsonObject.getString("nickName"));
			u.setAvatar(jsonObject.getString("avatar"));
			u.setId(jsonObject.getInt("id"));
			u.setComadmin(jsonObject.getInt("comadmin"));
			u.setProvince(jsonObject.getString("province"));
			u.setCity(jsonObject.getString("city"));
			u.setDistrict(jsonObject.getString("district"));
			u.setLicence(jsonObject.getString("licence"));
			u.setLicenceurl(jsonObject.getString("licenceurl"));
			u.setCompanyName(jsonObject.getString("companyName"));
			u.setCompanyId(jsonObject.getInt("companyId"));
			u.setQuota(jsonObject.getInt("quota"));
			u.setComdeposit(jsonObject.getDouble("comdeposit"));
			u.setEnabled(jsonObject.getInt("enabled"));
			// Read as a double and narrowed to float, mirroring the float that toJSON stores.
			u.setRank((float)jsonObject.getDouble("rank"));
			u.setType(jsonObject.has("type")?jsonObject.getInt("type"):0);
			u.setDetailedAddress(jsonObject.has("addr")?jsonObject.getString("addr"):"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return u;
	}

	/**
	 * Updates this instance in place rather than creating one, and never touches account or
	 * password. From "seller" the keys mobile, realname, nick, slrid and enabled are required; a
	 * missing one aborts the rest through the caught JSONException, leaving later fields with
	 * their earlier values. Optional seller keys fall back to 0, except "portrait", whose absence
	 * keeps the current avatar.
	 */
	public void fromLogin(JSONObject obj) {
		try {
			JSONObject jseller = obj.getJSONObject("seller");
			this.setPhone(jseller.getString("mobile"));
			this.setRealName(jseller.getString("realname"));
			this.setNickName(jseller.getString("nick"));
			if (jseller.has("portrait"))
				this.setAvatar(jseller.getString("portrait"));
			this.setId(jseller.getInt("slrid"));
			this.setQuota(jseller.has("quota") ? jseller.getInt("quota") : 0);
			this.setComdeposit(jseller.has("comdeposit") ? jseller
					.getDouble("comdeposit") : 0.00);
			this.setEnabled(jseller.getInt("enabled"));
			// comadmin arrives as a string and is parsed to an int.
			this.setComadmin(jseller.has("comadmin") ? Integer.parseInt(jseller
					.getString("comadmin")) : 0);
			this.setRank(jseller.has("rank") ? (float)jseller.getDouble("rank") : (float)0.0);
			this.setType(jseller.has("type") ? jseller.getInt("type") : 0);
			// Without a "company" object the company fields keep whatever they held before the
			// call; with one, each missing key resets its field to empty or 0.
			if (obj.has("company")) {
				JSONObject jcompany = obj.getJSONObject("company");
				this.setProvince(jcompany.has("province") ? jcompany
						.getString("province") : "");
				this.setCity(jcompany.has("city") ? jcompany.getString("city")
						: "");
				this.setDistrict(jcompany.has("district") ? jcompany
						.getString("district") : "");
				this.setLicence(jcompany.has("licence") ? jcompany
						.getString("licence") : "");
				this.setLicenceurl(jcompany.has("licenceurl") ? jcompany
						.getString("licenceurl") : "");
				this.setCompanyName(jcompany.has("comname") ? jcompany
						.getString("comname") : "");
				this.setCompanyId(jcompany.has("comid") ? jcompany
						.getInt("comid") : 0);
				// Replaces the seller-level comdeposit set above. A seller value of 500 and a
				// company "deposit" of 800 leave 800. A company object without "deposit" leaves 0
				// even if the seller had 500.
				this.setComdeposit(jcompany.has("deposit") ? jcompany
						.getDouble("deposit") : 0.0);
				this.setDetailedAddress(jcompany.has("addr")? jcompany
						.getString("addr") : "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
}
