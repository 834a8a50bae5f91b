/*
 * Holds one reported trap as a plain bean in which several fields have two accessor pairs, so the
 * parser and the trap provider can fill the same object under their own property names: type and
 * typeid, originalUser and ouname, lastVoter and luname, and lat/lng read as latitude/longitude.
 * Two setters do more than store a value. setNum also recomputes the confidence from the count,
 * and setLvote parses a text date into lastVoteDate. Because of setNum, the order in which num and
 * confidence are set decides which confidence is kept.
 */
package com.dranobex.android.model;

import com.dranobex.android.Defaults;

import java.text.ParseException;
import java.util.Date;

/**
 * A trap reported by the users. The parser and the trap provider name the same fields
 * differently, so both sets of accessors are here.
 */
public class Trap
{
	private int id;
	/**
	 * One field serves both type and typeid. DranobexInlineService uses it as an index into its
	 * seven settings prefixes, so it must be 0..6 there.
	 */
	private int type;
	private int confidence;
	private int num;
	private double lat;
	private double lng;
	private String originalUser;
	private String lastVoter;
	private Date lastVoteDate;
	private int lvoteSec;
	private String address;
	private int level;
	private String badgeKey;
	private long expiry;
	private int lifetime;
	private String tileIndex;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getTypeid() { return type; }
	public void setTypeid(int type) { this.type = type; }

	public int getConfidence() { return confidence; }
	public void setConfidence(int confidence) { this.confidence = confidence; }

	/** The server's number of confirmations; it sets the confidence too. */
	public int getNum() { return num; }
	public void setNum(int num)
	{
		this.num = num;
		// A later setConfidence overrides this derived value. A later setNum discards a confidence
		// that was set directly.
		this.confidence = Defaults.getConfidence(num);
	}

	public double getLat() { return lat; }
	public void setLat(double lat) { this.lat = lat; }
	public double getLng() { return lng; }
	public void setLng(double lng) { this.lng = lng; }
	public double getLatitude() { return lat; }
	public double getLongitude() { return lng; }
	/**
	 * Sets both coordinates in one call, as setLat followed by setLng would.
	 */
	public void setGeometry(double lat, double lon)
	{
		this.lat = lat;
		this.lng = lon;
	}

	public String getOriginalUser() { return originalUser; }
	public void setOriginalUser(String originalUser) { this.originalUser = originalUser; }
	public String getOuname() { return originalUser; }
	public void setOuname(String ouname) { this.originalUser = ouname; }

	public String getLastVoter() { return lastVoter; }
	public void setLastVoter(String lastVoter) { this.lastVoter = lastVoter; }
	public String getLuname() { return lastVoter; }
	public void setLuname(String luname) { this.lastVoter = luname; }

	public Date getLastVoteDate() { return lastVoteDate; }
	public void setLastVoteDate(Date lastVoteDate) { this.lastVoteDate = lastVoteDate; }

	/** The last vote date as the server writes it. */
	public String getLvote()
	{
		// Formatted with the shared Defaults.df on each call; a null date gives null, not an empty
		// string.
		return lastVoteDate == null ? null : Defaults.df.format(lastVoteDate);
	}

	public void setLvote(String lvote)
	{
		try
		{
			lastVoteDate = lvote == null ? null : Defaults.df.parse(lvote);
		}
		catch (ParseException e)
		{
			// A text that df cannot parse is stored as the current time, so lastVoteDate is null
			// only for a null input.
			lastVoteDate = new Date();
		}
	}

	public int getLvoteSec() { return lvoteSec; }
	public void setLvoteSec(int lvoteSec) { this.lvoteSec = lvoteSec; }

	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }

	public int getLevel() { return level; }
	public void setLevel(int level) { this.level = level; }
	public String getBadgeKey() { return badgeKey; }
	public void setBadgeKey(String badgeKey) { this.badgeKey = badgeKey; }
	public long getExpiry() { return expiry; }
	public void setExpiry(long expiry) { this.expiry = expiry; }
	public int getLifetime() { return lifetime; }
	public void setLifetime(int lifetime) { this.lifetime = lifetime; }
	public String getTileIndex() { return tileIndex; }
	public void setTileIndex(String tileIndex) { this.tileIndex = tileIndex; }
}
