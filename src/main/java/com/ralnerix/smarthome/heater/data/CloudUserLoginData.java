/*
 * Holds the signed-in user's cloud account and converts it between the server's UserLoginData, a
 * private SharedPreferences file and an Android Parcel. The object counts as logged in exactly
 * when loginUserId is non-null. Preferences and Parcel use the same sentinels for missing values:
 * -1 for the id and the remote login type, 0 for the terms time, and -1 for the rate offer time,
 * which means no appData at all. merge and mergeEmail refresh parts of an existing login, while
 * set copies or clears every field at once.
 */
package com.ralnerix.smarthome.heater.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnerix.smart.heater.com.slabs.service.data.UserAppData;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.RemoteLoginType;

import java.sql.Timestamp;

public class CloudUserLoginData implements Parcelable
{
	/**
	 * Rebuilds instances through readFromParcel, so the Parcel layout is the one writeToParcel
	 * defines.
	 */
	public static final Parcelable.Creator<CloudUserLoginData> CREATOR = new Parcelable.Creator<CloudUserLoginData>()
	{
		@Override
		public CloudUserLoginData createFromParcel(Parcel in)
		{
			return new CloudUserLoginData(in);
		}

		@Override
		public CloudUserLoginData[] newArray(int size)
		{
			return new CloudUserLoginData[size];
		}
	};
	/**
	 * Name of the preferences file that load and save both use.
	 */
	private static final String KEY_CURRENT_CLOUD_LOGIN_SETTINGS = "currentCloudUserLoginSettings";
	private static final String KEY_LOGIN_ID = "idKey";
	private static final String KEY_LOGIN_NAME = "name";
	private static final String KEY_LOGIN_KEY = "privateKey";
	private static final String KEY_TERMS_ACCEPT_TIME = "termsAcceptTime";
	private static final String KEY_FIRST_NAME = "firstName";
	private static final String KEY_LAST_NAME = "lastName";
	private static final String KEY_PHONE_NO = "phoneNo";
	private static final String KEY_GOOGLE_HOME_LINKED = "googleHomeLinked";
	private static final String KEY_REMOTE_LOGIN_TYPE = "remoteLoginType";
	private static final String KEY_OFFER_ADD_DEVICE = "offerAddDevice";
	private static final String KEY_APP_RATE_OFFER_TIME = "appRateOfferTime";
	private static final String KEY_APP_RATE_OFFER_OK = "appRateOk";

	private String lastName;
	private String firstName;
	private Long termsAcceptTime;
	private Long loginUserId;
	private String loginUserName;
	private String loginPrivateKey;
	private boolean isGoogleHomeLinked;
	private RemoteLoginType remoteLoginType;
	private boolean isOfferAddDevice;
	private String phoneNo;
	private UserAppData appData;

	public CloudUserLoginData()
	{
		super();
	}

	public CloudUserLoginData(Parcel in)
	{
		this();
		readFromParcel(in);
	}

	/**
	 * Builds a login from server data. isOfferAddDevice is true exactly when the user has no
	 * devices, appData starts empty, and a null terms date becomes a null termsAcceptTime.
	 */
	public CloudUserLoginData(UserLoginData userLoginData, RemoteLoginType remoteLoginType)
	{
		setLoginUserId(userLoginData.getId());
		setLoginUserName(userLoginData.getName());
		setLoginPrivateKey(userLoginData.getPrivateKey());
		setTermsAcceptTime(userLoginData.getTermsAcceptDate() != null ? userLoginData.getTermsAcceptDate().getTime() : null);
		setFirstName(userLoginData.getFirstName());
		setLastName(userLoginData.getLastName());
		setPhoneNo(userLoginData.getPhoneNo());
		setGoogleHomeLinked(userLoginData.isGoogleHomeLinked());
		setRemoteLoginType(remoteLoginType);
		setOfferAddDevice(userLoginData.isHasDevices() ? false : true);
		setAppData(null);
	}

	public void merge(UserLoginData userLoginData)
	{
		// Ignored unless this object is logged in as the same user id; the id, name, key, remote
		// login type and appData stay as they are.
		if(userLoginData == null || loginUserId == null || !loginUserId.equals(userLoginData.getId())) return; 

		setTermsAcceptTime(userLoginData.getTermsAcceptDate() != null ? userLoginData.getTermsAcceptDate().getTime() : null);
		setFirstName(userLoginData.getFirstName());
		setLastName(userLoginData.getLastName());
		setPhoneNo(userLoginData.getPhoneNo());
		setGoogleHomeLinked(userLoginData.isGoogleHomeLinked());
		setOfferAddDevice(userLoginData.isHasDevices() ? false : true);
	}
	
	public void mergeEmail(String name)
	{
		// A null name leaves the stored one unchanged.
		if(name != null) setLoginUserName(name);
	}
	
	public Long getLoginUserId()
	{
		return loginUserId;
	}

	public boolean isLoggedIn()
	{
		return loginUserId != null;
	}

	public String getLoginUserName()
	{
		return loginUserName;
	}

	public String getLoginPrivateKey()
	{
		return loginPrivateKey;
	}

	public Long getTermsAcceptTime()
	{
		return termsAcceptTime;
	}

	public void setTermsAcceptTime(Long termsAcceptTime)
	{
		this.termsAcceptTime = termsAcceptTime;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getPhoneNo()
	{
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo)
	{
		this.phoneNo = phoneNo;
	}

	public boolean isGoogleHomeLinked()
	{
		return isGoogleHomeLinked;
	}
	
	public void setGoogleHomeLinked(boolean isGoogleHomeLinked)
	{
		this.isGoogleHomeLinked = isGoogleHomeLinked;
	}

	public RemoteLoginType getRemoteLoginType()
	{
		return remoteLoginType;
	}

	public void setLoginUserId(Long loginUserId)
	{
		this.loginUserId = loginUserId;
	}

	public void setLoginUserName(String loginUserName)
	{
		this.loginUserName = loginUserName;
	}

	public void setLoginPrivateKey(String loginPrivateKey)
	{
		this.loginPrivateKey = loginPrivateKey;
	}

	public void setRemoteLoginType(RemoteLoginType remoteLoginType)
	{
		this.remoteLoginType = remoteLoginType;
	}

	public boolean isOfferAddDevice()
	{
		return isOfferAddDevice;
	}
	
	public void setOfferAddDevice(boolean isOfferAddDevice)
	{
		this.isOfferAddDevice = isOfferAddDevice;
	}

	public UserAppData getAppData()
	{
		return appData;
	}

	public void setAppData(UserAppData appData)
	{
		this.appData = appData;
	}

	/**
	 * Copies every field from loginData and shares its appData object rather than a copy; null
	 * clears everything, which makes isLoggedIn false.
	 */
	public void set(CloudUserLoginData loginData)
	{
		if(loginData != null)
		{
			loginUserId = loginData.getLoginUserId();
			loginUserName = loginData.getLoginUserName();
			loginPrivateKey = loginData.getLoginPrivateKey();
			termsAcceptTime = loginData.getTermsAcceptTime();
			firstName = loginData.getFirstName();
			lastName = loginData.getLastName();
			phoneNo = loginData.getPhoneNo();
			isGoogleHomeLinked = loginData.isGoogleHomeLinked();
			remoteLoginType = loginData.getRemoteLoginType();
			isOfferAddDevice = loginData.isOfferAddDevice();
			appData = loginData.getAppData();
		}
		else
		{
			loginUserId = null;
			loginUserName = null;
			loginPrivateKey = null;
			termsAcceptTime = null;
			firstName = null;
			lastName = null;
			phoneNo = null;
			isGoogleHomeLinked = false;
			remoteLoginType = null;
			isOfferAddDevice = false;
			appData = null;
		}
	}

	/**
	 * Overwrites every field from the preferences file and returns true; it returns false, leaving
	 * the fields untouched, only when getSharedPreferences gives null.
	 */
	public boolean loadCurrentPreferences(Context context)
	{
		// A file that was never written yields all defaults, which reads as logged out.
		SharedPreferences settings = context.getSharedPreferences(KEY_CURRENT_CLOUD_LOGIN_SETTINGS, Context.MODE_PRIVATE);
	
	  if(settings != null)
	  {
	  	long id = settings.getLong(KEY_LOGIN_ID, -1);
		  // The -1 default marks a missing id, so a stored id of -1 also reads as logged out.
		  loginUserId = id != -1 ? id : null;
		  loginUserName = settings.getString(KEY_LOGIN_NAME, null);
		  loginPrivateKey = settings.getString(KEY_LOGIN_KEY, null);
		  long termsAcceptTime = settings.getLong(KEY_TERMS_ACCEPT_TIME, 0);
		  // 0 means no terms acceptance, matching what save writes for null.
		  this.termsAcceptTime = termsAcceptTime != 0 ? termsAcceptTime : null;
		  firstName = settings.getString(KEY_FIRST_NAME, null);
		  lastName = settings.getString(KEY_LAST_NAME, null);
		  phoneNo = settings.getString(KEY_PHONE_NO, null);
		  isGoogleHomeLinked = settings.getBoolean(KEY_GOOGLE_HOME_LINKED, false);
		  long remoteLoginTypeId = settings.getLong(KEY_REMOTE_LOGIN_TYPE, -1);
		  remoteLoginType = remoteLoginTypeId != -1 ? RemoteLoginType.getById(remoteLoginTypeId) : null;
		  isOfferAddDevice = settings.getBoolean(KEY_OFFER_ADD_DEVICE, false);
		  long appRateOfferTime = settings.getLong(KEY_APP_RATE_OFFER_TIME, -1);
		  boolean appRateOk = settings.getBoolean(KEY_APP_RATE_OFFER_OK, false);
		  // appData exists only when a rate offer time was stored; a missing rateOk reads as
		  // false.
		  if(appRateOfferTime != -1) appData = new UserAppData(new Timestamp(appRateOfferTime), appRateOk);
		  else appData = null;
		  return true;
	  }
	  
	  return false;
	}

	public void saveAsCurrentPreferences(Context context)
	{
  	// Writes every field with the sentinels load expects; apply commits to disk asynchronously and
  	// reports no failure.
  	SharedPreferences.Editor editor = context.getSharedPreferences(KEY_CURRENT_CLOUD_LOGIN_SETTINGS, Context.MODE_PRIVATE).edit();
		
  	editor.putLong(KEY_LOGIN_ID, loginUserId != null ? loginUserId : -1);
		editor.putString(KEY_LOGIN_NAME, loginUserName);
		editor.putString(KEY_LOGIN_KEY, loginPrivateKey);
		editor.putLong(KEY_TERMS_ACCEPT_TIME, termsAcceptTime != null ? termsAcceptTime : 0);
		editor.putString(KEY_FIRST_NAME, firstName);
		editor.putString(KEY_LAST_NAME, lastName);
		editor.putString(KEY_PHONE_NO, phoneNo);
		editor.putBoolean(KEY_GOOGLE_HOME_LINKED, isGoogleHomeLinked);
		editor.putLong(KEY_REMOTE_LOGIN_TYPE, remoteLoginType != null ? remoteLoginType.getId() : -1);
		editor.putBoolean(KEY_OFFER_ADD_DEVICE, isOfferAddDevice);
		// An appData without a rate offer time is saved as -1, so it reloads as no appData at all.
		editor.putLong(KEY_APP_RATE_OFFER_TIME, appData != null && appData.getRateOfferTime() != null ? appData.getRateOfferTime().getTime() : -1);
		// A null rateOk is stored as false.
		editor.putBoolean(KEY_APP_RATE_OFFER_OK, appData != null && appData.getRateOk() != null ? appData.getRateOk() : false);

  	editor.apply();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to either method must
	 * be mirrored in the other.
	 */
	private void readFromParcel(Parcel in)
	{
		long id = in.readLong();
		loginUserId = id != -1 ? id : null;
		loginUserName = in.readString();
		loginPrivateKey = in.readString();
		long termsAcceptTime = in.readLong();
		this.termsAcceptTime = termsAcceptTime != 0 ? termsAcceptTime : null;
		firstName = in.readString();
		lastName = in.readString();
		phoneNo = in.readString();
		// Booleans travel as ints, with 1 meaning true.
		isGoogleHomeLinked = in.readInt() == 1;
		long remoteLoginTypeId = in.readLong();
		remoteLoginType = remoteLoginTypeId != -1 ? RemoteLoginType.getById(remoteLoginTypeId) : null;
		isOfferAddDevice = in.readInt() == 1;
		long appRateOfferTime = in.readLong();
		int appRateOk = in.readInt();
		// rateOk is true only for a positive int, so the -1 written for a null rateOk reads back
		// as false.
		if(appRateOfferTime != -1) appData = new UserAppData(new Timestamp(appRateOfferTime), appRateOk > 0);
		else appData = null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Same sentinels as the preferences: -1 for no id, 0 for no terms time, and -1 for no
		// remote login type or rate offer time.
		dest.writeLong(loginUserId != null ? loginUserId : -1);
		dest.writeString(loginUserName);
		dest.writeString(loginPrivateKey);
		dest.writeLong(termsAcceptTime != null ? termsAcceptTime : 0);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(phoneNo);
		dest.writeInt(isGoogleHomeLinked ? 1 : 0);
		dest.writeLong(remoteLoginType != null ? remoteLoginType.getId() : -1);
		dest.writeInt(isOfferAddDevice ? 1 : 0);
		dest.writeLong(appData != null && appData.getRateOfferTime() != null ? appData.getRateOfferTime().getTime() : -1);
		// Writes -1 when rateOk is unknown, giving three states, which readFromParcel folds into
		// true or false.
		dest.writeInt(appData != null && appData.getRateOk() != null ? (appData.getRateOk() ? 1 : 0) : -1);
	}

	@Override
	public int describeContents()
	{
		// The Parcel holds no file descriptors.
		return 0;
	}

}
