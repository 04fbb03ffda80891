/*
 * Offers two calls to a fixed server: one reads the server time, the other is an app check. For
 * the app check, the client sends its app id and a random 11-char token behind a one-char header.
 * It then compares the server's returned "j" value with an MD5 signature it computed locally from
 * the same token and parameters. Requests are built and started through JCNetworkManager, and
 * results go to a JCUtilityManagerListener. The Random r is shared by verifyApp and getToken for
 * as long as one instance lives.
 */
package com.rendavio.jancartapi.Manager;

import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rendavio.jancartapi.Helper.JCAPIHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class JCUtilityManager {

	private static final String TAG = "JCUtilityManager";
	
	private static final boolean DEBUG = false;
	
	private static JCUtilityManager instance;
	
	/**
	 * Lazily creates the shared instance; releaseInstance clears it, so the next call builds a
	 * fresh one with a new Random.
	 */
	public synchronized static JCUtilityManager getInstance() {
		if (instance == null) instance = new JCUtilityManager();
		return instance;
	}
	
	public synchronized static void releaseInstance() {
		instance = null;
	}
	
	/**
	 * A non-null Error means the server replied with an error; didFailedToConnect covers the case
	 * where no reply arrived at all.
	 */
	public interface JCUtilityManagerListener {
		public void didGetTime(long timeStamp, Error error);
		public void didVerifyApp(boolean valid, Error error);
		public void didFailedToConnect(Error error);
	}
	
	private final String RENDAVIO_SERVER = "http://static.shopserver.example:8080/api/v1";

	public JCStringRequest getTime(final JCUtilityManagerListener listener) {
		String url = String.format("%s%s", RENDAVIO_SERVER, "/gettime");
		JCStringRequest request = JCNetworkManager.getInstance().requestString(Method.GET, url, null, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The response body must be a plain decimal number; it is passed on as the
				// timestamp without any unit conversion.
				if (listener != null) listener.didGetTime(Long.parseLong(response), null);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Volley fills networkResponse only when the server actually replied, so its body
				// becomes the Error message; otherwise didFailedToConnect is used.
				if (error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if (listener != null) listener.didGetTime(0, new Error(new String(error.networkResponse.data)));
				} else {
					if (listener != null) listener.didFailedToConnect(new Error());
				}
			}
		});
		
		JCNetworkManager.getInstance().startRequest(request);
		return request;
	}
	
	public JCJsonObjectRequest verifyApp(final String app, final JCUtilityManagerListener listener) {
		String url = String.format("%s%s", RENDAVIO_SERVER, "/verifyapp");
		// encryption picks the shift direction in signature (1 means right shift) and ternary (0
		// to 7) sets the shift modulus; both are also packed into the header char.
		int encryption = 	r.nextInt(2);
		int ternary =		r.nextInt(8);
		char [] token = getToken();
		
		// Computed before sending and captured by the listener, since the reply's "j" must equal
		// this hex string.
		final String signature = signature(encryption == 1 ? true : false, ternary, token);
		
		JSONObject body = new JSONObject();
		try {
			body.put("j", getVerifyToken(encryption, ternary, app.toCharArray(), token));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JCJsonObjectRequest request = JCNetworkManager.getInstance().requestObjectByObject(Method.POST, url, body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Checked in order: "error" fails with an Error, "result.code" fails without
					// one, "result.j" decides by comparison; a body with neither "error" nor
					// "result" triggers no callback.
					if (response.has("error")) {
						if (listener != null) listener.didVerifyApp(false, new Error());
					} else
					if (response.has("result")) {
						JSONObject result = response.getJSONObject("result");
						if (result.has("code")) {
							if (listener != null) listener.didVerifyApp(false, null);
				        } else
				        if (result.has("j")) {
				        	if (listener != null) listener.didVerifyApp(signature.equals(result.get("j")), null);
				        } else {
				        	if (listener != null) listener.didVerifyApp(false, new Error());
				        }
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (listener != null) listener.didVerifyApp(false, new Error());
				}
				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if (listener != null) listener.didVerifyApp(false, new Error(new String(error.networkResponse.data)));
				} else {
					if (listener != null) listener.didFailedToConnect(new Error());
				}
			}
		});
		
		request.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
		request.addHeader("Content-Type", "application/json");
		JCNetworkManager.getInstance().startRequest(request);
		return request;
	}
	
	private Random r = new Random();
	/**
	 * Each of the 11 chars is in 0 to 254, so getBinary renders every one as exactly 8 bits, 88
	 * bits in all.
	 */
	public char[] getToken(){
		char[] result = new char[11];
		for(int i=0; i<11; i++){
			result[i] = (char) r.nextInt(255);
		}
		return result;
	}
	
	/**
	 * Example header: encryption 1, ternary 5, and parities j0=1, j2=0, j1=1, j3=0 give 128+80+8+2
	 * = 218.
	 */
	public String getVerifyToken(int encryption, int ternary, char[] app, char[] token){
		int j0 = 0;
		int j1 = 0;
		int j2 = 0;
		int j3 = 0;
		
		String appStr = getBinary(app);
		
		j0 = xorLoop(appStr);
		
		String tokenStr = getBinary(token);
		
		j1 = xorLoop(tokenStr);
		
		String j2Str = andLoop(appStr, tokenStr);
		j2 = xorLoop(j2Str);
		
		String j3Str = orLoop(appStr, tokenStr);
		j3 = xorLoop(j3Str);
		
		// header char: direction bit, modulus, then parity bits of app id, and, token, or
		int J = (encryption << 7) | (ternary << 4) | (j0 << 3) | (j2 << 2) | (j1 << 1) | (j3);
		
		StringBuilder j = new StringBuilder();
		j.append((char)J);
		j.append(app);
		j.append(token);
		
		return j.toString();
	}

	/**
	 * Left-pads each char's binary form to at least 8 digits, e.g. 5 becomes "00000101"; chars
	 * above 255 give longer groups.
	 */
	public String getBinary(char[] c){
		StringBuilder result = new StringBuilder();
		for(int i=0; i<c.length; i++){
			result.append(String.format("%8s", Integer.toBinaryString(c[i])).replace(" ", "0"));
		}
		return result.toString();
	}
	
	/**
	 * Returns the parity of the '1' digits: 1 when their count is odd, else 0, and 0 for a null or
	 * empty string. For example, "1011" gives 1.
	 */
	public int xorLoop(String binaryString){
		int result = 0;
		
		if (binaryString != null && binaryString.length() > 0) {
			result = Integer.parseInt(binaryString.substring(0, 1));
			for(int i=1; i<binaryString.length(); i++){
				result = result ^ Integer.parseInt(binaryString.substring(i, i+1));
			}
		}
		return result;
	}
	
	/**
	 * Reversing pairs the digits from the right, so with unequal lengths only the low-order bits
	 * of the longer string are used. For example, "1101" and "011" give "001".
	 */
	public String andLoop(String s0, String s1){
		StringBuilder s0RevBuilder = new StringBuilder(s0);
		s0RevBuilder.reverse();
		StringBuilder s1RevBuilder = new StringBuilder(s1);
		s1RevBuilder.reverse();
		StringBuilder outputBuilder = new StringBuilder();
		
		for(int i = 0; i < Math.min(s0.length(), s1.length()); i++){
			outputBuilder.append(String.valueOf(Integer.parseInt(s0RevBuilder.substring(i,i+1))&Integer.parseInt(s1RevBuilder.substring(i, i+1))));
		}
		
		outputBuilder.reverse();
		
		return outputBuilder.toString();
	}
	
	
	/**
	 * Without reversing, digits are paired from the left, so "1101" and "011" give "111".
	 */
	public String orLoop(String s0, String s1){
		StringBuilder s0RevBuilder = new StringBuilder(s0);
		StringBuilder s1RevBuilder = new StringBuilder(s1);
		StringBuilder outputBuilder = new StringBuilder();
		
		for(int i = 0; i < Math.min(s0.length(), s1.length()); i++){
			outputBuilder.append(String.valueOf(Integer.parseInt(s0RevBuilder.substring(i,i+1))|Integer.parseInt(s1RevBuilder.substring(i, i+1))));
		}
		
		return outputBuilder.toString();
	}
	
	/**
	 * For char i, k = (len-i) mod (ternary+1), or len-i when ternary is 0. Each char is XORed with
	 * itself shifted right, or shifted left within 8 bits. Example c=200, k=3: right gives 200^25
	 * = 209, left gives 200^64 = 136.
	 */
	public String signature(boolean encryption, int ternary, char[] token){
		char [] b = new char[token.length];
		int i = 0;
		int len = token.length;
		for(char c : token){
			int k = 0;
			if(ternary > 0){
				k = (len-i)%(ternary+1);
			}else{
				k = len-i;
			}
			if(encryption){
				c = (char) ((c>>> k)^c);
			}else{
				c = (char) ((int) ((c<< k)&0xff)^c);
			}
			b[i] = c;
			i++;
		}
		byte[] byteArray = new byte[b.length];
		for(i = 0; i < b.length; i++){
			// Values stay below 256, so the byte cast keeps all 8 bits; those over 127 become
			// negative bytes with the same bit pattern.
			byteArray[i] = (byte)b[i];
		}
		return md5(byteArray);
	}
	
	/**
	 * Returns the digest as 32 lowercase hex chars, two per byte, or an empty string if MD5 is
	 * unavailable.
	 */
	public String md5(byte[] bytes) {
    	try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte byteData[] = md.digest();
 
            //convert the byte to hex format
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
            	String hex = Integer.toHexString(0xff & byteData[i]);
            	while(hex.length() < 2) hex = 0 + hex;
                sb.append(hex);
            }
            return sb.toString();
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	}
    	return "";
    }
}
