/*
 * Wraps each action of a tracking server as an HTTPS GET whose XML reply is parsed into a
 * Response. The session, role and transition-point fields are static, so every instance and caller
 * shares them. A successful login, or the four-argument constructor, must set the session first.
 * Without one, the package actions return a status of -1, the list queries return empty lists and
 * searchPackage returns null, all without any network call. Each action builds a query on ITR_URL
 * and sends it through callURL, which also records LAST_STATUS. The package actions return Object
 * arrays whose slot 0 holds the status.
 */
package net.raltavo.intellitrack;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.raltavo.intellitrack.beans.Customer;
import net.raltavo.intellitrack.beans.MailPackage;
import net.raltavo.intellitrack.beans.PickupRequest;
import net.raltavo.intellitrack.beans.Transition;
import net.raltavo.intellitrack.xml.Item;
import net.raltavo.intellitrack.xml.Param;
import net.raltavo.intellitrack.xml.Response;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ITRConnector {

	public static final int STATUS_OK = 200;
	public static final int STATUS_NOT_MODIFIED = 304;
	/**
	 * Matches the status a caller checks after a call, through getLastStatus, to tell that the
	 * session has expired.
	 */
	public static final int STATUS_UNAUTHORIZED = 401;
	/**
	 * Returned by login when callURL yields no parsed response, for example on a network error or
	 * unparsable XML.
	 */
	public static final int STATUS_UNKNOWN = -1;
	
	/**
	 * Reports the status of the most recently parsed response from any instance; a call that fails
	 * before parsing leaves the previous value in place.
	 */
	public static int getLastStatus() {
		return LAST_STATUS;
	}
	
	/**
	 * Starts at OK, so a check made before any call does not read as unauthorized.
	 */
	private static int LAST_STATUS = ITRConnector.STATUS_OK;
	
	/**
	 * Each action is a query key appended to this URL, e.g. ITR_URL + "auth=&login=...". The
	 * trailing "?" lets callers append directly. The system property "itr.url" points it at
	 * another server, such as the stand-in on this machine.
	 */
	private static final String ITR_URL = System.getProperty("itr.url", "https://tracking.example/api.action?");
	/**
	 * Null means no session, and every action except login then skips its network call; login, the
	 * four-argument constructor and logout write it.
	 */
	private static String SESSION_ID = null;
	
	public static String DEFAULT_TP = null;
	
	public static boolean IS_DELIVERY_BOY = false;
	/**
	 * Sent as courierCode by acceptPackage and starts at -1.
	 */
	public static int DELIVERY_BOY_CODE = -1;
	
	/**
	 * Along with FAILED_REASON and FAILED_TRANSITION, read only by failedDelivery, so these must
	 * be set before calling it.
	 */
	public static int FAILED_VISIT_NUM = -1;
	public static String FAILED_REASON = "";
	public static int FAILED_TRANSITION = -1;
	
	/**
	 * Replaced by each successful searchCustomers and read by getCustomerId.
	 */
	private static List<Customer> lastLoadedCustomers = new ArrayList<Customer>();

	private Context context;
	
	public ITRConnector(Context context) {
		this.context = context;
	}
	
	/**
	 * Overwrites the shared static role, transition point and session for all instances, not just
	 * this one.
	 */
	public ITRConnector(Context context, boolean is_delivery_boy, 
			String default_tp, String session_id) {
		this.context = context;
		IS_DELIVERY_BOY = is_delivery_boy;
		DEFAULT_TP = default_tp;
		SESSION_ID = session_id;
	}
	
	public static void logout() {
		SESSION_ID = null;
	}
	
	/**
	 * Returns the id of the first cached customer whose name matches exactly and case-sensitively,
	 * or 0 when nothing matches or the cache is empty.
	 */
	public static int getCustomerId(String name) {
		int ret = 0;
		for (Customer c : lastLoadedCustomers) {
			if (c.getName().equals(name)) {
				ret = c.getId();
				break;
			}
		}
		return ret;
	}
	
	// URL-encodes a query parameter value; null is sent as "null"
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (Exception ex) {
			// Falls back to the raw, unencoded value if encoding throws.
			return value;
		}
	}
	
	/**
	 * Returns null on any exception, including a network error, an HTTP error status (which makes
	 * getInputStream throw) or an http URL, which fails the cast to HttpsURLConnection.
	 */
	private Response callURL(String url) {
		Response ret = null;
		try {
			URL u = new URL(url);
			HttpsURLConnection huc = (HttpsURLConnection)u.openConnection(); 
			String res = "", st = "";
			BufferedReader br = new BufferedReader(new InputStreamReader(huc.getInputStream()));
			// The lines are joined with no separator, so a body of "<a>" and "</a>" on two lines
			// parses as "<a></a>".
			while ((st = br.readLine())!= null) { res += st; }
			System.out.println(res);
			
			Serializer serializer = new Persister();
			
			ret = serializer.read(Response.class, res);
			// Records the status carried inside the XML, not the HTTP response code.
			LAST_STATUS = ret.getStatus();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns the server status, or STATUS_UNKNOWN when no response parsed. On STATUS_OK, the
	 * session and role are stored statically and in the "gcm-params" preferences.
	 */
	public int login(String login, String password) {
		
		String url = ITR_URL + "auth=&login=" + encodeParam(login) + "&password=" + encodeParam(password);
		Response r = callURL(url);
		int ret = (r != null ? r.getStatus() : ITRConnector.STATUS_UNKNOWN);
			
		if (ret == ITRConnector.STATUS_OK) {
						
			// The response must hold at least one item, since findParamInFirstItem reads item 0.
			SESSION_ID = findParamInFirstItem("SESSION_ID", r);
			String isdb = findParamInFirstItem("IS_DELIVER_BOY", r);
			// A missing key gives false, and parseBoolean accepts only "true" in any letter case.
			IS_DELIVERY_BOY = (isdb != null ? Boolean.parseBoolean(isdb) : false);
			DEFAULT_TP = findParamInFirstItem("DEFAULT_TP", r);
			
			SharedPreferences prefs = context.getSharedPreferences("gcm-params", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			// The token is fetched once and cached in preferences, so registerToken is sent only
			// on the first login that lacks a cached token.
			String token = prefs.getString("gcm-token", null);
			
			if (token == null) {
				try {
					InstanceID instanceID = InstanceID.getInstance(context);
					token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
					editor.putString("gcm-token", token);
					editor.commit();
					String url_t = ITR_URL + "registerToken=&token=" + token + "&sessionId=" + SESSION_ID;
					callURL(url_t);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			// These preferences are written on every successful login, even when fetching the
			// token failed.
			editor.putBoolean("is_delivery_boy", IS_DELIVERY_BOY);
			editor.putString("session_id", SESSION_ID);
			editor.putString("default_tp", DEFAULT_TP);
			editor.commit();
			
			// Sent on every successful login. A delivery role gives "&token_active=true", anything
			// else gives false. If fetching the token failed, token is null and is appended as
			// "null".
			String url_ta = ITR_URL + "switchToken=&token=" + token + "&sessionId=" + SESSION_ID;
			if (IS_DELIVERY_BOY) {
				url_ta += "&token_active=true";
			} else {
				url_ta += "&token_active=false";
			}
			callURL(url_ta);
			
		}
		
		System.out.println("status=" + ret);
        return ret;
	}

	
	/**
	 * Returns {status, saved, failed, failed_str}. The barcodes are joined with a trailing comma,
	 * so {"A1","B2"} becomes "A1,B2," and is sent as "A1%2CB2%2C".
	 */
	public Object[] deliverPackage(String signedby, String signedbyposition, String... barcodes) {
    	
		Object[] ret = new Object[4];
		// -1 stays in place when there is no session or the call fails; slots 1 to 3 then stay
		// null.
		ret[0] = -1;
		
		String bcStr = "";
		for (String b : barcodes) {
			bcStr += b + ",";
		}
		
		if (SESSION_ID != null) { 
			try {
				String url = ITR_URL + "deliverPackage=&packageCode=" + 
					URLEncoder.encode(bcStr, "UTF-8") + "&sessionId=" + SESSION_ID + 
							"&signedby=" + URLEncoder.encode(signedby, "UTF-8") + 
							"&signedbyposition=" + URLEncoder.encode(signedbyposition, "UTF-8");
				Response r = callURL(url);
				// A null response throws here, and the outer catch leaves ret[0] at -1.
				ret[0] = r.getStatus();
				
				// If there are no items or a count is not numeric, the status is kept and only the
				// slots filled before the failure are set.
				try {
					Item i = r.getItems().get(0);
					ret[1] = Integer.parseInt(findParamInItem("saved", i));
					ret[2] = Integer.parseInt(findParamInItem("failed", i));
					ret[3] = findParamInItem("failed_str", i);
				} catch (Exception exc) {
				}
								
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
        return ret;
	}
	
	/**
	 * Returns five slots: status, saved, failed, created and failed_str, with created placed
	 * before failed_str.
	 */
	public Object[] acceptPackage(String... barcodes) {
    	
		Object[] ret = new Object[5];
		ret[0] = -1;
		
		String bcStr = "";
		for (String b : barcodes) {
			bcStr += b + ",";
		}
		
		if (SESSION_ID != null) { 
			try {
				String url = ITR_URL + "acceptInCurrentTP=&packageCode=" + 
					URLEncoder.encode(bcStr, "UTF-8") + "&sessionId=" + SESSION_ID + 
						"&courierCode=" + DELIVERY_BOY_CODE;
				Response r = callURL(url);
				ret[0] = r.getStatus();
				
				try {
					Item i = r.getItems().get(0);
					ret[1] = Integer.parseInt(findParamInItem("saved", i));
					ret[2] = Integer.parseInt(findParamInItem("failed", i));
					ret[3] = Integer.parseInt(findParamInItem("created", i));
					ret[4] = findParamInItem("failed_str", i);
				} catch (Exception exc) {
				}
								
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
        return ret;
	}

	/**
	 * Reads the reason, visit number and transition type from the shared static FAILED_* fields
	 * rather than from parameters.
	 */
	public Object[] failedDelivery(String... barcodes) {
    	
		Object[] ret = new Object[4];
		ret[0] = -1;
		
		String bcStr = "";
		for (String b : barcodes) {
			bcStr += b + ",";
		}
		
		if (SESSION_ID != null) { 
			try {
				String url = ITR_URL + "failedDelivery=&packageCode=" + 
					URLEncoder.encode(bcStr, "UTF-8") + "&sessionId=" + SESSION_ID + 
						"&failedVisitNum=" + FAILED_VISIT_NUM + 
						"&failedTransitionType=" + FAILED_TRANSITION + 
						"&failedReason=" + URLEncoder.encode(FAILED_REASON, "UTF-8");
				Response r = callURL(url);
				ret[0] = r.getStatus();
				
				try {
					Item i = r.getItems().get(0);
					ret[1] = Integer.parseInt(findParamInItem("saved", i));
					ret[2] = Integer.parseInt(findParamInItem("failed", i));
					ret[3] = findParamInItem("failed_str", i);
				} catch (Exception exc) {
				}
								
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
        return ret;
	}
	
	
	/**
	 * A status of 2 maps to acceptPickupRequest and 3 to completePickupRequest; any other status
	 * adds no action key. For example, rid 7 with status 2 gives ITR_URL +
	 * "acceptPickupRequest&request_id=7&sessionId=...". Every exception is swallowed and the
	 * method returns -1.
	 */
	public int modifyRequest(int rid, int status) {
		int ret = -1;
		try {
			if (SESSION_ID != null) {

				String url = ITRConnector.ITR_URL;
				if (status == 2) {
					url += "acceptPickupRequest";
				} else if (status == 3) {
					url += "completePickupRequest";
				}
				url += "&request_id=" + rid + "&sessionId=" + SESSION_ID;
				
				Response r = callURL(url);
				ret = r.getStatus();
			}
		} catch (Exception exc) {
		}
		return ret;
	}
		
	/**
	 * Uses the same result layout as deliverPackage, and sends the customer as a numeric
	 * customerId.
	 */
	public Object[] createPackage(int customer, String... barcodes) {
    	
		Object[] ret = new Object[4];
		ret[0] = -1;
		
		String bcStr = "";
		for (String b : barcodes) {
			bcStr += b + ",";
		}
		
		if (SESSION_ID != null) { 
			try {
				String url = ITR_URL + "createPackage=&packageCode=" + 
							URLEncoder.encode(bcStr, "UTF-8") + "&customerId=" + 
							customer + "&sessionId=" + SESSION_ID;
				Response r = callURL(url);
				ret[0] = r.getStatus();
				
				try {
					Item i = r.getItems().get(0);
					ret[1] = Integer.parseInt(findParamInItem("saved", i));
					ret[2] = Integer.parseInt(findParamInItem("failed", i));
					ret[3] = findParamInItem("failed_str", i);
				} catch (Exception exc) {
				}
								
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
        return ret;
	}
	
	/**
	 * request-id and request-status must be numeric, because a NumberFormatException from parseInt
	 * is not caught here. The customer id and address are read only when request-customer-name is
	 * present.
	 */
	public List<PickupRequest> getPickupRequests() {
		List<PickupRequest> ret = new ArrayList<PickupRequest>();
		if (SESSION_ID != null) {
			String url = ITR_URL + "getPickupRequests&sessionId=" + SESSION_ID;
			Response r = callURL(url);
			if (r != null && r.getStatus() == ITRConnector.STATUS_OK) {
				List<Item> items = r.getItems();
				if (items != null) {
					for (Item i : items) {

						PickupRequest pr = new PickupRequest();
						pr.setId(Integer.parseInt(findParamInItem("request-id", i)));
						pr.setInfo(findParamInItem("request-info", i));
						pr.setStatus(Integer.parseInt(findParamInItem("request-status", i)));
						pr.setTime(findParamInItem("request-time", i));

						String custName = findParamInItem("request-customer-name", i); 
						if (custName != null) {
							pr.setCustomerName(custName);
							pr.setCustomerId(Integer.parseInt(findParamInItem("request-customer-id", i)));
							pr.setCustomerAddress(findParamInItem("request-customer-address", i));
						}

						ret.add(pr);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * The items are read in the order the server sent them, one Transition per item.
	 */
	public List<Transition> getTransitions(String barcode) {
		List<Transition> ret = new ArrayList<Transition>();
		if (SESSION_ID != null) {
			String url = ITR_URL + "getTransitions=&packageCode=" + encodeParam(barcode) + "&sessionId=" + SESSION_ID;
			Response r = callURL(url);
			if (r != null && r.getStatus() == ITRConnector.STATUS_OK) {
				List<Item> items = r.getItems();
				for (Item i : items) {
					Transition t = new Transition();
					t.setDate(findParamInItem("transitionDate", i));
					t.setTransitionPoint(findParamInItem("transitionPoint", i));
					t.setType(findParamInItem("transitionType", i));
					ret.add(t);
				}
			}
		}
		return ret;
	}
	
	public List<Customer> searchCustomers(String s) {
		List<Customer> ret = new ArrayList<Customer>();
		if (SESSION_ID != null) {
			try {
				String url = ITR_URL + "searchCustomer=&query=" + URLEncoder.encode(s, "UTF-8") +
						"&sessionId=" + SESSION_ID;
				Response r = callURL(url);
				// A null response throws here and is caught, which returns an empty list and
				// leaves the customer cache unchanged.
				if (r.getStatus() == ITRConnector.STATUS_OK) {
					// The cache is cleared only on an OK response, so getCustomerId then sees just
					// this search's results.
					lastLoadedCustomers.clear();
					List<Item> iList = r.getItems();
					for (Item i : iList) {
						Customer c = new Customer();
						c.setId(Integer.parseInt(findParamInItem("CUSTOMER-ID", i)));
						c.setName(findParamInItem("CUSTOMER", i));
						ret.add(c);
						lastLoadedCustomers.add(c);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Returns null with no session, no parsed response or a non-200 status. The sender name falls
	 * back from CUSTOMER to senderPerson.
	 */
	public MailPackage searchPackage(String barcode) {
		MailPackage ret = null;
		if (SESSION_ID != null) {
			String url = ITR_URL + "searchPackage=&packageCode=" + encodeParam(barcode) +
					"&sessionId=" + SESSION_ID;
			Response r = callURL(url);
			if (r != null && r.getStatus() == ITRConnector.STATUS_OK) {
				ret = new MailPackage();
				ret.setBarcode(barcode);
				
				String cust = findParamInFirstItem("CUSTOMER", r);
				// CUSTOMER takes precedence, and senderPerson is used only when it is absent; the
				// name may still end up null.
				if (cust == null) {
					cust = findParamInFirstItem("senderPerson", r); 
				}
				Customer fc = new Customer();
				fc.setName(cust);
				String city = findParamInFirstItem("CUSTOMER-CITY", r);
				// The sender's city and address default to an empty string, while the to* fields
				// below may stay null.
				if (city == null) city = "";
				fc.setCity(city);
				String address = findParamInFirstItem("CUSTOMER-ADDRESS", r);
				if (address == null) address = "";
				fc.setAddress(address);
				ret.setFromCustomer(fc);
				
				Customer tc = new Customer();
				// The recipient customer gets only a city, taken from CUSTOMER-TO-CITY when
				// CUSTOMER-TO exists and otherwise from toCity; its name is never set.
				String tcn = findParamInFirstItem("CUSTOMER-TO", r);
				if (tcn == null) {
					tc.setCity(findParamInFirstItem("toCity", r));
				} else {
					tc.setCity(findParamInFirstItem("CUSTOMER-TO-CITY", r));
				}
				ret.setToCustomer(tc);
				
				String ctp = findParamInFirstItem("currentTransitionPoint", r);
				if (ctp == null) ctp = "";
				ret.setCurrentTransitionPoint(ctp);
				
				String status = findParamInFirstItem("packageStatus", r);
				if (status == null) status = "";
				ret.setStatus(status);
		
				ret.setToPhone(findParamInFirstItem("toPhone", r));
				ret.setToCompany(findParamInFirstItem("toCompany", r));
				ret.setToName(findParamInFirstItem("toName", r));
				ret.setToAddress(findParamInFirstItem("toAddress", r));	

				ret.setToCity(findParamInFirstItem("toCity", r));
				ret.setToCountry(findParamInFirstItem("toCountry", r));
				ret.setToZip(findParamInFirstItem("toZip", r));
				ret.setToMobile(findParamInFirstItem("toMobile", r));
				ret.setDescription(findParamInFirstItem("description", r));
				ret.setSpecialInstructions(findParamInFirstItem("specialInstructions", r));
				ret.setDeliveryType(findParamInFirstItem("deliveryType", r));

				ret.setBillTo(findParamInFirstItem("billTo", r));
				ret.setExpressType(findParamInFirstItem("expressType", r));
				ret.setPackageDate(findParamInFirstItem("packageDate", r));

			}
		}
		return ret;
	}
	
	/**
	 * Returns the value of the first param whose key equals the given one ignoring case, or null
	 * if none does. The response must hold at least one item.
	 */
	private String findParamInFirstItem(String param, Response r) {
		String ret = null;
		List<Param> pList = r.getItems().get(0).getParams();
		for (Param p : pList) {
			if (p.getKey().equalsIgnoreCase(param)) {
				ret = p.getValue();
				break;
			}
		}
		return ret;
	}

	/**
	 * Uses the same case-insensitive first-match lookup as findParamInFirstItem, applied to a
	 * single given item.
	 */
	private String findParamInItem(String param, Item i) {
		String ret = null;
		List<Param> pList = i.getParams();
		for (Param p : pList) {
			if (p.getKey().equalsIgnoreCase(param)) {
				ret = p.getValue();
				break;
			}
		}
		return ret;
	}

}
