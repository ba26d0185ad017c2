/*
 * Holds a user's profile fields, filled by one of three setters that each read a different JSON
 * shape. Each setter writes only the fields its shape carries and leaves the others as they were.
 * The getters and setters read and write the fields directly.
 */
package tv.danmaku.bili.api;

import android.content.Context;

import org.json.JSONObject;

public class BiliUserInfo {

	/**
	 * The user-info shape keys the name as "name", while the friend and dynamic shapes use
	 * "uname".
	 */
	private static final String FIELD_UNAME = "uname";
	private static final String FIELD_MID = "mid";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_DESCRIPTION = "description";
	private static final String FIELD_FACE = "face";
	private static final String FIELD_ARTICLE = "article";
	private static final String FIELD_SPACENAME = "spacename";

	private int mid;
	private String name;
	private String description;
	private String avatar;
	private int article;
	private String spacename;

	public BiliUserInfo() {
	}

	public String getSpacename() {
		return spacename;
	}

	public void setSpacename(String spacename) {
		this.spacename = spacename;
	}

	public int getMid() {
		return mid;
	}

	public void setMid(int _mid) {
		this.mid = _mid;
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		this.name = _name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String _description) {
		this.description = _description;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String _avatar) {
		this.avatar = _avatar;
	}

	public int getArticle() {
		return article;
	}

	public void setArticle(int article) {
		this.article = article;
	}

	/**
	 * Fills all six fields; only the description and the face URL pass through UnescapeXML.
	 */
	public void setJSONDataFromUserInfoApi(JSONObject d) {
		mid = d.optInt(FIELD_MID);
		name = d.optString(FIELD_NAME);
		description = BiliApi.UnescapeXML(d.optString(FIELD_DESCRIPTION));
		avatar = BiliApi.UnescapeXML(d.optString(FIELD_FACE));
		article = d.optInt(FIELD_ARTICLE);
		spacename = d.optString(FIELD_SPACENAME);
	}

	/**
	 * Takes the id from "fid" and sets only the id, name and avatar, so the description, article
	 * and spacename keep their earlier values.
	 */
	public void setJSONDataFromFirendAttentionApi(Context c, JSONObject d) {
		mid = d.optInt("fid");
		name = d.optString(FIELD_UNAME);
		avatar = BiliApi.UnescapeXML(d.optString(FIELD_FACE));
	}

	/**
	 * Unlike the other two setters, the face value is stored without XML unescaping.
	 */
	public void setJSONDataFromDynamicApi(JSONObject d) {
		mid = d.optInt(FIELD_MID);
		avatar = d.optString(FIELD_FACE);
		name = d.optString(FIELD_UNAME);
	}

}
