/*
 * Plain data holders grouped as static nested classes, with no shared state between them.
 * AvailableSite is the central one: it holds one ContractFunction and a list of SiteFeatures. Its
 * two checks, isDashboardActive and isAlarmsActive, scan that list for a fixed feature code whose
 * active flag equals 1. UserHolder and AvailableMnetEc hold values exactly as passed to them, and
 * AvailableMnetEc keeps a JSONArray reference.
 */
package it.lorlalin.RMI;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

public class Classes {
	
	/**
	 * Mutable holder of three values. It does no validation, so nulls are stored and returned as
	 * given.
	 */
	public static class UserHolder
	{
		private int _idUserHolder;
		private String _userId;
		private String _userName;
		
		public UserHolder(int idUserHolder, String userId, String userName)
		{
			this._idUserHolder = idUserHolder;
			this._userId = userId;
			this._userName = userName;
		}
		
		public int getIdUserHolder() {
			return _idUserHolder;
		}
		public String getUserId() {
			return _userId;
		}
		public String getUserName() {
			return _userName;
		}
		public void setIdUserHolder(int _idUserHolder) {
			this._idUserHolder = _idUserHolder;
		}
		public void setUserId(String _userId) {
			this._userId = _userId;
		}
		public void setUserName(String _userName) {
			this._userName = _userName;
		}

	}

	/**
	 * Both constructors set every string to "" and create an empty features list. The feature
	 * checks can therefore iterate at once, but they need a non-null list if setSf replaces it.
	 */
	public static class AvailableSite
	{
		private int _siteId;
		private String _ubicazione;
		private String _cityYahooMeteo;
		
		private int _mnetId;
		private int _numEc;
		
		private int _groupId;
		private String _groupName;
		private ContractFunction _cf;
		private ArrayList<SiteFeatures> _sf;
		private int _existAutomaticCounter;
	
		
		/**
		 * Neither constructor sets this field, so it stays 0 until setIsAdmin is called.
		 */
		private int _isAdmin;
		/**
		 * Kept as the text "false" or whatever string setIsMobileCall stores, not as a boolean.
		 * Callers must compare it with equals.
		 */
		private String _isMobileCall ="false";
		
		private int _weekCodeId;
		private String _weekCode="";
		
		public void setWeekCode(String _weekCode) {
			this._weekCode = _weekCode;
		}

		public void setWeekCodeId(int _weekCodeId) {
			this._weekCodeId = _weekCodeId;
		}

		public void setMnetId(int _mnetId) {
			this._mnetId = _mnetId;
		}

		public void setNumEc(int _numEc) {
			this._numEc = _numEc;
		}

		public void setGroupId(int _groupId) {
			this._groupId = _groupId;
		}

		public void setGroupName(String _groupName) {
			this._groupName = _groupName;
		}
		
		public void setSiteId(int _siteId) {
			this._siteId = _siteId;
		}

		public void setUbicazione(String _ubicazione) {
			this._ubicazione = _ubicazione;
		}

		public void setCf(ContractFunction _cf) {
			this._cf = _cf;
		}

		public void setSf(ArrayList<SiteFeatures> _sf) {
			this._sf = _sf;
		}

		public void setIsAdmin(int _isAdmin) {
			this._isAdmin = _isAdmin;
		}

		public void setExistAutomaticCounter(int _existAutomaticCounter) {
			this._existAutomaticCounter = _existAutomaticCounter;
		}
		
		public void setIsMobileCall(String _isMobileCall){
			this._isMobileCall =_isMobileCall;
		}
		
		public AvailableSite()
		{
			this._siteId = 0;
			this._mnetId = 0;
			this._numEc = 0;
			
			this._groupId = 0;
			this._groupName = "";
			this._ubicazione = "";
			this._cityYahooMeteo = "";
			this._cf = new ContractFunction();
			this._sf = new ArrayList<SiteFeatures>();
			this._isMobileCall ="false";
			this._weekCodeId = 0;
			this._weekCode="";
			
			this._existAutomaticCounter = 0;
		}
		
		/**
		 * city is stored in _cityYahooMeteo and desc in _ubicazione. The group, counts and week
		 * code start empty or zero, as in the no-argument constructor.
		 */
		public AvailableSite(String city, int id, String desc)
		{
			this._siteId = id;
			this._mnetId = 0;
			this._numEc = 0;
			
			this._groupId = 0;
			this._groupName = "";
			this._ubicazione = desc;
			this._cityYahooMeteo = city;
			this._cf = new ContractFunction();
			this._sf = new ArrayList<SiteFeatures>();
			this._isMobileCall ="false";
			this._weekCodeId = 0;
			this._weekCode="";
			
			this._existAutomaticCounter = 0;
		}


		public String getCityYahooMeteo() {
			return this._cityYahooMeteo;
		}
		
		public int getSiteId()
		{
			return this._siteId;
		}

		
		public String getUbicazione()
		{
			return this._ubicazione;
		}
		
		/**
		 * Returns only the _ubicazione text, so anything that renders this object through toString
		 * shows that text. It is "" for an object built with the no-argument constructor.
		 */
		@Override
		public String toString()
		{
			return _ubicazione;
		}
		
		public int get_mnetId() {
			return _mnetId;
		}

		public int get_numEc() {
			return _numEc;
		}

		public int get_groupId() {
			return _groupId;
		}

		public String get_groupName() {
			return _groupName;
		}
		
		public String isMobileCall(){
			return _isMobileCall;
		}
		
		public int isAdmin()
		{
			return _isAdmin;
		}
		
		/**
		 * Returns true at the first feature whose code is exactly "WEB_HOMEPAGE" (case-sensitive)
		 * and whose flag is 1. A flag of 0 or 2 does not count, and an empty list gives false.
		 */
		public boolean isDashboardActive()
		{
			for (SiteFeatures sf : this._sf)
			{
				if (sf.get_FeatureCode().equals("WEB_HOMEPAGE") && sf.isActive() == 1)
					return true;
			}
			
			return false;
		}
		
		/**
		 * Same scan as isDashboardActive, but for the code "WEB_ALARM_OPEN".
		 */
		public boolean isAlarmsActive()
		{
			for (SiteFeatures sf : this._sf)
			{
				if (sf.get_FeatureCode().equals("WEB_ALARM_OPEN") && sf.isActive() == 1)
					return true;
			}
			
			return false;
		}
		
		public ContractFunction get_cf() {
			return _cf;
		}
		
		public int existAutomaticCounter()
		{
			return _existAutomaticCounter;
		}

		public int get_weekCodeId() {
			return _weekCodeId;
		}

		public String get_weekCode() {
			return _weekCode;
		}
	}
	
	/**
	 * Has no setters, so its values are fixed at construction. The no-argument form, with "" and
	 * all zeros, is the default each AvailableSite starts with.
	 */
	public static class ContractFunction
	{
		private String _ubicationCode;
		private int _energy;
		private int _download;
		private int _charge;
		private int _alarmNotification;
		
		public ContractFunction() {
			this._ubicationCode = "";
			this._energy = 0;
			this._download = 0;
			this._charge = 0;
			this._alarmNotification = 0;
		}
		
		public ContractFunction(String code, int ene, int down, int charge, int notif) {
			this._ubicationCode = code;
			this._energy = ene;
			this._download = down;
			this._charge = charge;
			this._alarmNotification = notif;
		}

		public String get_ubicationCode() {
			return _ubicationCode;
		}

		public int get_energy() {
			return _energy;
		}

		public int get_download() {
			return _download;
		}

		public int get_charge() {
			return _charge;
		}

		public int get_alarmNotification() {
			return _alarmNotification;
		}
	}
	
	/**
	 * The active flag is an int. The AvailableSite checks treat only the value 1 as active.
	 */
	public static class SiteFeatures
	{
		private String _FeatureCode;
		private String _FeatureName;
		private String _FeatureResourceKey;
		private int _IsActive;

		public SiteFeatures() {
			this._FeatureCode = "";
			this._FeatureName = "";
			this._FeatureResourceKey = "";
			this._IsActive = 0;
		}
		
		public SiteFeatures(String code, String name, String resKey, int active) {
			this._FeatureCode = code;
			this._FeatureName = name;
			this._FeatureResourceKey = resKey;
			this._IsActive = active;
		}

		public String get_FeatureCode() {
			return _FeatureCode;
		}
		
		public String get_FeatureName() {
			return _FeatureName;
		}

		public String get_FeatureResourceKey() {
			return _FeatureResourceKey;
		}

		public int isActive() {
			return _IsActive;
		}
	}
	
	/**
	 * getEcList returns the same JSONArray that was passed in, so changes made through either
	 * reference show up in both.
	 */
	public static class AvailableMnetEc
	{
		private int _mnetId;
		private String _mnetName;
		private JSONArray _EcList;
		
		public AvailableMnetEc(int id, String desc, JSONArray ecList)
		{
			this._mnetId = id;
			this._mnetName = desc;
			this._EcList = ecList;
		}
		
		public int getMnetId()
		{
			return this._mnetId;
		}
		
		public String getMnetName()
		{
			return this._mnetName;
		}
		
		@Override
		public String toString()
		{
			// For example, id 7 and name "North" give "North (7)".
			return this._mnetName + " (" + String.valueOf(this._mnetId) + ")";
		}
		
		public JSONArray getEcList()
		{
			return this._EcList;
		}
	}
	
	

	
}
