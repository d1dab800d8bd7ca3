/*
 * Static helpers for the reader app: network checks and HTTP requests, device-ID derivation,
 * downloading and storing encrypted book and shelf files, and parsing book XML into BookData and
 * BookShelfData. shelfXMLFileSave and xmlFileSave store each download still Base64-encoded and
 * encrypted, but only after a trial decryption through getByteData succeeds. The getEnc* readers
 * later load those files, Base64-decode them, decrypt them with the same key and walk the XML with
 * a pull parser. Both downloads build their request URL from GetDevicesUUID and getCountryParam.
 * Readers and parsers report failure by returning null or an empty or partial collection, while
 * the download methods throw to the caller.
 */
package kr.co.dalvatix.webnovel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.fenrodex.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import kr.co.dalvatix.webnovel.base.BookData;
import kr.co.dalvatix.webnovel.base.BookShelfData;
import kr.co.dalvatix.webnovel.base.Constant;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Util {

	/**
	 * Returns true only when the active network's state is CONNECTED, so a network that is still
	 * CONNECTING counts as unavailable. A missing ConnectivityManager or no active network also
	 * gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			Log.w("snapstar", "couldn't get connectivity manager");
		} else {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null) {
				if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
					Log.i("snapstar", "network is available");
					return true;
				}
			}
		}
		Log.i("snapstar", "network is not available");
		return false;
	}
	
	/**
	 * Builds the language query fragment from the country_code string resource. With sep null the
	 * result starts a query, as "?lan=" plus the code. With sep "&" it continues one, as "&lan="
	 * plus the code.
	 */
	public static String getCountryParam(Context ctx, String sep) {
		StringBuilder sb = null;

		if (sep == null) {
			sb = new StringBuilder("?lan=");
		} else {
			sb = new StringBuilder(sep);
			sb.append("lan=");

		}

		sb.append(ctx.getText(R.string.country_code));
		return sb.toString();
	}

	/**
	 * Registers the stored push registration ID with the server by a GET request. It returns true
	 * only on HTTP 200. A null pref, a missing or empty "regID", a non-200 status or any exception
	 * all give false.
	 */
	public static boolean postRegID(Context ctx, SharedPreferences pref, String deviceID) {
		boolean bResult = false;

		if(pref == null) return bResult;
		
		try {
			
			String sreg = pref.getString("regID", null);
			// Without a registration ID there is nothing to send, so no request is made.
			if(sreg == null || sreg.length() == 0) return bResult;
			
			HttpClient httpclient = new DefaultHttpClient();
			StringBuilder url = new StringBuilder("http://api.webnovel.example/push/post_android_webnovel");
		
			// REG ID
			url.append("?device=" + sreg);
			
			// Device 식별 ID
			url.append("&device2=" + deviceID);
			
			// Publisher ID
			url.append("&pub=4");
			
			// 국가 파라미터
			url.append(Util.getCountryParam(ctx,"&")); // 국가 표기
			
			Log.e("snapstar", "postRegID URL [" + url.toString() + "]");
			
			HttpGet request = new HttpGet(url.toString());
			
			HttpResponse response = httpclient.execute(request);
			
			// On a non-200 reply the error body is only logged, and isPostFin2 is left unchanged.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				ByteArrayOutputStream errContent = new ByteArrayOutputStream();
				response.getEntity().writeTo(errContent);
				Log.e("snapstar", "KKKKKKKKKKKKKKKKKKKKKKKKKKK" + errContent.toString());
				
			}
			else {
				Log.e("snapstar", "gcm Post Finish");
				
				SharedPreferences.Editor editorShared = pref.edit();
				// commit writes synchronously, so isPostFin2 is already persisted when this method
				// returns true.
				editorShared.putBoolean("isPostFin2", true);
				editorShared.commit();
				
				/* response으로 받은 데이터를 InputStream타입으로 저장*/
				InputStream is = response.getEntity().getContent();
				
				is.close();

				bResult = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bResult;
	}
	
	/**
	 * 단말기 고유 ID 값 얻어오기 함수 처리
	 */
	public static String GetDevicesUUID(Context mContext){
		
		if(mContext == null) return "";
		
		// Request retrieved from the device using the telephone manager class
		TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE); 

		// ======= Requires READ_PHONE_STATE=======
		String sRet = mTelephonyMgr.getDeviceId(); // 장치의 고유 Id 조회한다. 기본전화(GSM)의 경우 IMEI 조회.
		if ( sRet!= null && sRet.length() > 0 && !sRet.equals("null"))
			return sRet;

		
        final String tmDevice, tmSerial, androidId; 

        // 장치 ID가 없으므로 고정값 사용
        tmDevice = "" + null; 

        tmSerial = "" + mTelephonyMgr.getSimSerialNumber(); 
        androidId = "" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); 

        // The most significant half is androidId's int hash widened to long, so its top 32 bits
        // are all 0s or all 1s by sign extension.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode()); 
        String deviceId = deviceUuid.toString(); 

        // A UUID string is 8-4-4-4-12 hex digits, 36 characters. Dropping the first 9 removes the
        // first group, which holds only those sign-extension bits, and its hyphen, leaving 27
        // characters shaped 4-4-4-12.
        return deviceId.substring(9);
	}
	
	/**
	 * Returns the bookRes folder under the app's external files directory, creating it first if it
	 * is absent.
	 */
	public static String getDataFolder(Context ctx) {

		File destDir = new File(ctx.getExternalFilesDir(null).getPath() + "/bookRes/" );
		if(!destDir.exists()) destDir.mkdir();
		return destDir.getPath();
	}
	
	// 폴더 및 파일 삭제
	public static boolean deleteFileDir(File path) {
		boolean result = false;

		if (!path.exists())
			return result;

		// 디렉토리 내부에 있는 파일 삭제
		File[] deleteList = path.listFiles();
		for (File file : deleteList) {
			if (file.isDirectory()) deleteFileDir(file);
			else file.delete();
		}

		return path.delete();
	}
	
	/**
	 * True for a non-null, non-empty string. A string of only spaces still counts as present.
	 */
	public static boolean checkString(String strData) {

		if(strData != null && strData.length() > 0) return true;
		else return false;
	}

	/**
	 * Resolves both paths canonically, so ".." segments and symlinks are followed before
	 * comparing. The target must sit strictly below baseDir; the separator suffix rejects both
	 * baseDir itself and a sibling such as "files2" next to "files".
	 */
	private static void checkInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Invalid file path: " + target.getPath());
		}
	}

	/**
	 * Downloads a book's shelf data and saves it as bookshelf.nov in a hidden "." + book folder.
	 * The whole response is buffered in memory, trial-decrypted, and written only if decryption
	 * succeeds, so a bad download throws before any existing file is overwritten.
	 */
	public static void shelfXMLFileSave(Context ctx, String book, String key) throws Exception {

		String strFilePath = ctx.getExternalFilesDir(null).getPath() + "/." + book + "/bookshelf.nov";
		// Rejects a book value whose path escapes the external files directory before any network
		// request is made.
		checkInsideDir(ctx.getExternalFilesDir(null), new File(strFilePath));
		URL url = new URL("http://api.webnovel.example/bookpalshelf?device_id=" + GetDevicesUUID(ctx) + "&book=" + book + getCountryParam(ctx,"&"));

		URLConnection conexion = url.openConnection();
		conexion.connect();

		BufferedInputStream input = new BufferedInputStream(conexion.getInputStream());
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			input.available();

			byte data[] = new byte[8192];
			int count;
			while ((count = input.read(data)) != -1) {
				baos.write(data, 0, count);
			}

			byte buf[] = baos.toByteArray();
			// The decoded bytes are used only for the trial decryption below. The file receives
			// the original Base64 text in buf, which is the form getEncBookShelfInfo expects to
			// read back.
			byte result[] = Base64.decode(buf, Base64.DEFAULT);

			// 복호화가 되는지 확인 (실패 시 예외)
			getByteData(result, key);

			// FileOutputStream truncates an existing file, so a successful download fully replaces
			// the earlier copy.
			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(strFilePath));
			output.write(buf, 0, buf.length);
			baos.flush();
			baos.close();
			output.flush();
			output.close();
		} finally {
			input.close();
		}
	}

	/**
	 * Same download, validate and store sequence as shelfXMLFileSave, but for a chapter's info
	 * file at the path given by Constant.getInfoFileName. The stored file is what getEncBookInfo
	 * and getEncName later read.
	 */
	public static void xmlFileSave(Context ctx, String chapter, String key) throws Exception {

		String strFilePath = ctx.getExternalFilesDir(null).getPath() + Constant.getInfoFileName(chapter);
		checkInsideDir(ctx.getExternalFilesDir(null), new File(strFilePath));
		URL url = new URL("http://api.webnovel.example/?book=" + chapter + "&device_id=" + GetDevicesUUID(ctx)
				+ getCountryParam(ctx,"&"));

		URLConnection conexion = url.openConnection();
		conexion.connect();

		BufferedInputStream input = new BufferedInputStream(conexion.getInputStream());
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			input.available();

			byte data[] = new byte[8192];
			int count;
			while ((count = input.read(data)) != -1) {
				baos.write(data, 0, count);
			}

			byte buf[] = baos.toByteArray();
			byte result[] = Base64.decode(buf, Base64.DEFAULT);

			// 복호화가 되는지 확인 (실패 시 예외)
			getByteData(result, key);

			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(strFilePath));
			output.write(buf, 0, buf.length);
			baos.flush();
			baos.close();
			output.flush();
			output.close();
		} finally {
			input.close();
		}
	}

	/**
	 * Parses an unencrypted book file into BookData. The file is read line by line with blank
	 * lines dropped, then pull-parsed. Returns null on any read or parse error, including a
	 * non-numeric txt_p or hold value.
	 */
	public static BookData getBookInfo(String dataPath) {

		BookData bookData = new BookData();

		BufferedReader br = null;
		try {

			File file = new File(dataPath);
			FileInputStream fis = new FileInputStream(file);

			br = new BufferedReader(new InputStreamReader(fis));

			StringBuilder xml = new StringBuilder();
			String str = "";

			while ((str = br.readLine()) != null) {
				if (!str.equals("")) xml.append(str + '\n');
			}

			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(xml.toString()));
				int eventType;

				String sTag = null;
				// Pages accumulate here in document order. A page is added only when its closing
				// page tag is reached.
				bookData.aryPageList = new ArrayList<BookData.PageData>();
				BookData.PageData pageItem = null;

				eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {

					// nextText leaves the parser on the element's end tag, so the END_TAG branch
					// below never sees the leaf tags it consumed. Only the page end tag, which is
					// not read by nextText, gets there.
					if (eventType == XmlPullParser.START_DOCUMENT || eventType == XmlPullParser.END_DOCUMENT) {
						// 문서의 시작과 끝은 자료가 없음 건너 뜀
					} else if (eventType == XmlPullParser.START_TAG) {

						sTag = xpp.getName();

						if (sTag.equals("no")) {
							bookData.no = xpp.nextText();
						}
						else if (sTag.equals("auto")) {
							bookData.auto = xpp.nextText();
						}
						else if (sTag.equals("up_date")) {
							bookData.up_date = xpp.nextText();
						}
						else if (sTag.equals("status")) {
							bookData.status = xpp.nextText();
						}
						else if (sTag.equals("p_no")) {
							bookData.p_no = xpp.nextText();
						}
						else if (sTag.equals("n_no")) {
							bookData.n_no = xpp.nextText();
						}
						else if (sTag.equals("subject")) {
							bookData.subject = xpp.nextText();
						}
						else if (sTag.equals("base_url")) {
							bookData.base_url = xpp.nextText();
						}
						else if (sTag.equals("font_family")) {
							
							Log.i("snapstar","font_family");
							
							bookData.font = xpp.nextText();
						}
						else if (sTag.equals("bg_txt")) {
							bookData.bg_txt = xpp.nextText();
						}
						else if (sTag.equals("bg_sound")) {
							bookData.bg_sound = xpp.nextText();
						}
						else if (sTag.equals("density")) {
							bookData.density = xpp.nextText();
						}
						else if (sTag.equals("lid")) {
							bookData.lid = xpp.nextText();
						}
						else if (sTag.equals("color_txt")) {
							bookData.color_txt = xpp.nextText();
						}
						else if (sTag.equals("page")) {
							// Each page tag starts a fresh PageData. A page-level tag such as bg
							// that appears before any page tag finds pageItem null, and the
							// resulting exception makes the method return null.
							pageItem = bookData.new PageData();
						}
						else if (sTag.equals("bg")) {
							pageItem.bg = xpp.nextText();
						}
						else if (sTag.equals("ch")) {
							pageItem.ch = xpp.nextText();
						}
						else if (sTag.equals("sound")) {
							pageItem.sound = xpp.nextText();
						}
						else if (sTag.equals("vib")) {
							String val = xpp.nextText();
							// Only the exact text "1" enables vibration. Any other value,
							// including "true", means off.
							if (val != null && val.equals("1")) pageItem.vib = true;
							else pageItem.vib = false;
						}
						else if (sTag.equals("txt")) {
							pageItem.txt = xpp.nextText();
						}
						else if (sTag.equals("txt_h")) {
							pageItem.txt_h = xpp.nextText();
						}
						else if (sTag.equals("txt_p")) {
							String val = xpp.nextText();

							// An empty txt_p means 0. Non-numeric text throws
							// NumberFormatException, which aborts the whole parse.
							if (val != null && val.length() > 0) {
								pageItem.txt_p = Integer.parseInt(val);
							} else {
								pageItem.txt_p = 0;
							}
						}
						else if (sTag.equals("txt_a")) {
							pageItem.txt_a = xpp.nextText();
						}
						else if (sTag.equals("hold")) {
							String val = xpp.nextText();

							if (val != null && val.length() > 0) {
								pageItem.hold = Integer.parseInt(val);
							} else {
								pageItem.hold = 0;
							}
						}

					} else if (eventType == XmlPullParser.END_TAG) {

						sTag = xpp.getName();
						if (sTag.equals("page")) {
							bookData.aryPageList.add(pageItem);
						}
					} else {
						// 텍스트는 무시함
					}
					eventType = xpp.next();
				}

			} catch (Exception e) {
				e.printStackTrace();
				bookData = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			bookData = null;
		} finally {
			// If the file failed to open, br is still null; the NullPointerException from close is
			// swallowed here.
			try {
				br.close();
				br = null;
			} catch (Exception e) {
			}
		}

		return bookData;
	}
	
	/**
	 * Decrypts with AES in CBC mode with PKCS5 padding, using the UTF-8 bytes of key directly as
	 * the AES key and a fresh 16-byte IV array. The key must come to 16, 24 or 32 bytes or init
	 * throws. A wrong key or damaged data usually fails in doFinal with BadPaddingException. The
	 * download methods rely on that exception to reject content.
	 */
	public 	static byte[] getByteData(byte[] textBytes, String key)
			throws UnsupportedEncodingException,
			NoSuchAlgorithmException,
			NoSuchPaddingException, 
			InvalidKeyException, 
			InvalidAlgorithmParameterException,
			IllegalBlockSizeException,
			BadPaddingException {
		
		byte[] ivBytes = new byte[16];
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		SecretKeySpec sKey = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
		Cipher cipher =	Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, sKey, ivSpec);
		return cipher.doFinal(textBytes);
	}

	/**
	 * Reads an encrypted info file written by xmlFileSave: the whole file is Base64-decoded and
	 * decrypted, then pull-parsed. It follows the same tag rules as getBookInfo, with cover and
	 * ch_full added. Returns null on any failure.
	 */
	public static BookData getEncBookInfo(String dataPath, String key) {

		BookData bookData = new BookData();

		try {

			File file = new File(dataPath);
			FileInputStream fis = new FileInputStream(file);

			// The buffer is sized from the file length, and the loop keeps reading until exactly
			// that many bytes are in, because one read may return fewer bytes than requested.
			int encDataLen = (int) file.length();
			int nOffset = 0;
			byte[] encData = new byte[encDataLen];
			int read = 0;
			
			StringBuilder xml = new StringBuilder();

			do {
				read =  fis.read(encData, nOffset, encDataLen - nOffset);
				nOffset += read;

			} while (nOffset != encDataLen);
			fis.close();

			byte[] result = Base64.decode(encData, Base64.DEFAULT);

			byte[] dataDec = getByteData(result, key);
			// The plaintext bytes become a String through the platform default charset, which is
			// UTF-8 on Android.
			xml.append(new String(dataDec));

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(xml.toString()));
					int eventType;

					String sTag = null;
					bookData.aryPageList = new ArrayList<BookData.PageData>();
					BookData.PageData pageItem = null;

					eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {

						if (eventType == XmlPullParser.START_DOCUMENT || eventType == XmlPullParser.END_DOCUMENT) {
							// 문서의 시작과 끝은 자료가 없음 건너 뜀
						} else if (eventType == XmlPullParser.START_TAG) {

							sTag = xpp.getName();

							if (sTag.equals("no")) {
								bookData.no = xpp.nextText();
							}
							else if (sTag.equals("auto")) {
								bookData.auto = xpp.nextText();
							}
							else if (sTag.equals("up_date")) {
								bookData.up_date = xpp.nextText();
							}
							else if (sTag.equals("status")) {
								bookData.status = xpp.nextText();
							}
							else if (sTag.equals("p_no")) {
								bookData.p_no = xpp.nextText();
							}
							else if (sTag.equals("n_no")) {
								bookData.n_no = xpp.nextText();
							}
							else if (sTag.equals("subject")) {
								bookData.subject = xpp.nextText();
							}
							else if (sTag.equals("base_url")) {
								bookData.base_url = xpp.nextText();
							}
							else if (sTag.equals("font_family")) {
								bookData.font = xpp.nextText();
							}
							else if (sTag.equals("bg_txt")) {
								bookData.bg_txt = xpp.nextText();
							}
							else if (sTag.equals("bg_sound")) {
								bookData.bg_sound = xpp.nextText();
							}
							else if (sTag.equals("density")) {
								bookData.density = xpp.nextText();
							}
							else if (sTag.equals("lid")) {
								bookData.lid = xpp.nextText();
							}
							else if (sTag.equals("cover")) {
								bookData.cover = xpp.nextText();
							}
							else if (sTag.equals("color_txt")) {
								bookData.color_txt = xpp.nextText();
							}
							else if (sTag.equals("page")) {
								pageItem = bookData.new PageData();
							}
							else if (sTag.equals("bg")) {
								pageItem.bg = xpp.nextText();
							}
							else if (sTag.equals("ch")) {
								pageItem.ch = xpp.nextText();
							}
							else if (sTag.equals("ch_full")) {
								pageItem.ch_full = xpp.nextText();
							}
							else if (sTag.equals("sound")) {
								pageItem.sound = xpp.nextText();
							}
							else if (sTag.equals("vib")) {
								String val = xpp.nextText();
								if (val != null && val.equals("1")) pageItem.vib = true;
								else pageItem.vib = false;
							}
							else if (sTag.equals("txt")) {
								pageItem.txt = xpp.nextText();
							}
							else if (sTag.equals("txt_h")) {
								pageItem.txt_h = xpp.nextText();
							}
							else if (sTag.equals("txt_p")) {
								String val = xpp.nextText();

								if (val != null && val.length() > 0) {
									pageItem.txt_p = Integer.parseInt(val);
								} else {
									pageItem.txt_p = 0;
								}
							}
							else if (sTag.equals("txt_a")) {
								pageItem.txt_a = xpp.nextText();
							}
							else if (sTag.equals("hold")) {
								String val = xpp.nextText();

								if (val != null && val.length() > 0) {
									pageItem.hold = Integer.parseInt(val);
								} else {
									pageItem.hold = 0;
								}
							}

						} else if (eventType == XmlPullParser.END_TAG) {

							sTag = xpp.getName();
							if (sTag.equals("page")) {
								bookData.aryPageList.add(pageItem);
							}
						} else {
							// 텍스트는 무시함
						}
						eventType = xpp.next();
					}

				} catch (Exception e) {
					e.printStackTrace();
					bookData = null;
				}

		} catch (Exception e) {
			e.printStackTrace();
			bookData = null;
		}

		return bookData;
	}
	
	/**
	 * Reads an encrypted shelf file written by shelfXMLFileSave into BookShelfData. Returns null
	 * if reading or decrypting fails, and also if the XML parse fails.
	 */
	public static BookShelfData getEncBookShelfInfo(String dataPath, String key) {

		BookShelfData shelfData = new BookShelfData();

		StringBuilder xml = new StringBuilder();

		try {

			File file = new File(dataPath);
			FileInputStream fis = new FileInputStream(file);

			int encDataLen = (int) file.length();
			int nOffset = 0;
			byte[] encData = new byte[encDataLen];
			int read = 0;

			do {
				read =  fis.read(encData, nOffset, encDataLen - nOffset);
				nOffset += read;

			} while (nOffset != encDataLen);
			fis.close();

			byte[] result = Base64.decode(encData, Base64.DEFAULT);

			byte[] dataDec = getByteData(result, key);
			
			xml.append(new String(dataDec));

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml.toString()));
			int eventType;

			String sTag = null;
			shelfData.aryVolume = new ArrayList<ArrayList<String>>();
			// Volume IDs are grouped into rows of at most four. A row is pushed only when a fifth
			// ID arrives, so 10 IDs give rows of 4, 4 and 2, with the last row added after the
			// loop.
			ArrayList<String> aryRow = new ArrayList<String>();
			
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_DOCUMENT || eventType == XmlPullParser.END_DOCUMENT) {
					// 문서의 시작과 끝은 자료가 없음 건너 뜀
				} else if (eventType == XmlPullParser.START_TAG) {

						sTag = xpp.getName();
						if (sTag.equals("title")) {
							shelfData.title = xpp.nextText();
						}
						else if (sTag.equals("author")) {
							shelfData.author = xpp.nextText();
						}
						else if (sTag.equals("count")) {
							shelfData.count = xpp.nextText();
						}
						else if (sTag.equals("reg_date")) {
							shelfData.reg_date = xpp.nextText();
						}
						else if (sTag.equals("update_date")) {
							shelfData.update_date = xpp.nextText();
						}
						else if (sTag.equals("cid")) {
							final String cid = xpp.nextText();
							// An empty cid is skipped and takes no slot in a row.
							if(cid != null && cid.length() > 0){
								
								// 한 줄에 4개씩 묶음
								if(aryRow.size() >= 4){
									shelfData.aryVolume.add(aryRow);
									aryRow = new ArrayList<String>();
								}
									
								aryRow.add(cid);
							}
						}
						

				} else if (eventType == XmlPullParser.END_TAG) {

					sTag = xpp.getName();
				} else {
					// 텍스트는 무시함
				}
				eventType = xpp.next();
			}

			if(aryRow.size() > 0)
				shelfData.aryVolume.add(aryRow);



		} catch (Exception e) {
			e.printStackTrace();
			shelfData = null;
		} 
		
		return shelfData;
	}

	/**
	 * Decrypts the file and returns the text of the first title element. Returns null if there is
	 * none or on any error.
	 */
	public static String getEncName(String dataPath, String key) {
		
		try {
			File file = new File(dataPath);
			FileInputStream fis = new FileInputStream(file);

			int encDataLen = (int) file.length();
			int nOffset = 0;
			byte[] encData = new byte[encDataLen];
			int read = 0;
			
			StringBuilder xml = new StringBuilder();

			do {
				read =  fis.read(encData, nOffset, encDataLen - nOffset);
				nOffset += read;

			} while (nOffset != encDataLen);
			fis.close();
			
			byte[] result = Base64.decode(encData, Base64.DEFAULT);

			byte[] dataDec = getByteData(result, key);
			
			xml.append(new String(dataDec));
			
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(xml.toString()));
				int eventType;

				String sTag = null;
				
				eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {

					if (eventType == XmlPullParser.START_DOCUMENT || eventType == XmlPullParser.END_DOCUMENT) {
						// 문서의 시작과 끝은 자료가 없음 건너 뜀
					} else if (eventType == XmlPullParser.START_TAG) {

						sTag = xpp.getName();
						if (sTag.equals("title")) {
							return xpp.nextText();
						}
					}
					eventType = xpp.next();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} 

		
		return null;
	}

	/**
	 * Returns the text of the first up_date element in an unencrypted book file, or null if there
	 * is none or the file cannot be read or parsed.
	 */
	public static String getBookVersion(String dataPath) {

        String version = null;

		BufferedReader br = null;
		try {

			File file = new File(dataPath);
			FileInputStream fis = new FileInputStream(file);

			br = new BufferedReader(new InputStreamReader(fis));

			StringBuilder xml = new StringBuilder();
			String str = "";

			while ((str = br.readLine()) != null) {
				if(!str.equals("")) 
					xml.append(str + '\n');
			}
			

			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(xml.toString()));
				int eventType;

				String sTag = null;

				eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {

					if (eventType == XmlPullParser.START_DOCUMENT || eventType == XmlPullParser.END_DOCUMENT) {
						// 문서의 시작과 끝은 자료가 없음 건너 뜀
					} else if (eventType == XmlPullParser.START_TAG) {

						sTag = xpp.getName();

						if (sTag.equals("up_date")) {
							version = xpp.nextText();
                            // break leaves the parse loop at once, so the rest of the document is
                            // never read.
                            break;
						}

					}
					eventType = xpp.next();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
				br = null;
			} catch (Exception e) {
			}
		}
        return version;
	}
	
	/**
	 * Decodes an image file scaled from its stated density to the screen density. For example, den
	 * 160 on a 480 dpi screen triples the width and height. Returns null if the file cannot be
	 * decoded.
	 */
	public static Bitmap getImage(Context ctx, String strPath, int den) { 

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = true;
		options.inDensity = den; /*이미지의 밀도를 입력*/
		options.inTargetDensity = ctx.getResources().getDisplayMetrics().densityDpi; /* 디스플레이 바이스의 DPI 읽어옴*/
		
		Log.i("snapstar","opts.inTargetDensity = "+ options.inTargetDensity);
		
		return BitmapFactory.decodeFile(strPath, options);
	}
	
	/**
	 * Clears the view before recycling its bitmap, so the view no longer draws a recycled bitmap.
	 * Only BitmapDrawable content is recycled.
	 */
	public static void releaseImageViewImg(ImageView vApi){

		Drawable d = vApi.getDrawable();
		vApi.setImageBitmap(null);

		if (d instanceof BitmapDrawable) {
			if (null != d ) {
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				if (null != b) b.recycle();
			}
		}
		
	}
	
	/**
	 * Renders a nine-patch resource stretched to x by y pixels into a new ARGB_8888 bitmap. The
	 * nine-patch chunk sets which regions stretch and which keep their size.
	 */
	public static Bitmap get_ninepatch(int id, int x, int y, Context context)
	{

	    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);

	    byte[] chunk = bitmap.getNinePatchChunk();
	    NinePatchDrawable np_drawable = new NinePatchDrawable(bitmap, chunk, new Rect(), null);

	    np_drawable.setBounds(0, 0, x, y);

	    Bitmap output_bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output_bitmap);

	    np_drawable.draw(canvas);

	    return output_bitmap;
	}


	
	/**
	 * Evaluates an XPath expression and turns each matched node into one map from its direct child
	 * element names to their trimmed text. Grandchildren contribute only through their parent's
	 * text content. If a name repeats within a row, the later value wins.
	 */
	public static ArrayList<HashMap<String, String>> parseXml(String content, String expression) {
		ArrayList<HashMap<String, String>> objects = new ArrayList<HashMap<String, String>>();
		
		InputSource is = new InputSource(new StringReader(content));
		
		try {  
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are not expanded into the tree.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
		
			// XPATH for accessing XML values
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
		 
			NodeList rows = (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);
			for (int idx = 0; idx < rows.getLength(); idx++) {
				Node row = rows.item(idx);
				NodeList columns = row.getChildNodes();
				
				HashMap<String, String> object = new HashMap<String, String>();
				
				for (int j = 0; j < columns.getLength(); j++) 
				{
					Node column = columns.item(j);
					if ( column.getNodeType() == Node.ELEMENT_NODE)
					{
						object.put(column.getNodeName(), column.getTextContent().trim());
					}
				}
				
				objects.add(object);
			}
		} catch (SAXException e) {
				e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
			
		// After a parse or XPath error this is the empty list, since both steps run before any row
		// is collected.
		return objects;
	}
	
	/**
	 * POSTs the given pairs as a form body with 15-second connect and read timeouts and returns
	 * the response body. defaultCharset is used only when the response declares no charset.
	 * Returns null on any exception.
	 */
	public static String getReqDataCore(String strUrl, ArrayList<NameValuePair> nameValuePairs, String defaultCharset) {

		String rtnData = null;
		
		try {

			HttpClient http = new DefaultHttpClient();
			HttpParams params = http.getParams();

			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 15000);

			HttpPost httpPost = new HttpPost(strUrl);

			if (nameValuePairs != null) {
				// The form values are encoded as EUC-KR regardless of defaultCharset, which
				// applies only to the response.
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "EUC-KR");
				httpPost.setEntity(entityRequest);
			}
			
			HttpResponse responsePost = http.execute(httpPost);
			HttpEntity resEntity = responsePost.getEntity();

			rtnData = EntityUtils.toString(resEntity, defaultCharset);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rtnData;

	}
	
	/**
	 * Looks a resource up by type and name in this app's package. getIdentifier returns 0 when no
	 * such resource exists.
	 */
	public static int findResID(Context ctx, String type, String name) {
		final String strPackage = ctx.getPackageName();
		final Resources res = ctx.getResources();
		return res.getIdentifier(name, type, strPackage);
	}
	
	/**
	 * Flattens XML into a map from each element name to its text, skipping the resources and
	 * play_list wrapper tags. If a tag repeats, the last value wins. After an error, the entries
	 * read so far are returned.
	 */
	public static HashMap<String, String> parseResultXml(String content, String startTag) {
		HashMap<String, String> object = new HashMap<String, String>();
		
		try {
			String sTag = null;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(content));

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_DOCUMENT || eventType == XmlPullParser.END_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {

					sTag = xpp.getName();
					
					// 루트 태그는 값이 아니므로 건너뜀
					if(!sTag.equals("resources") && !sTag.equals("play_list")) {
						// nextText throws if the element holds child elements. That exception ends
						// the parse, and only the earlier entries are kept.
						String val = xpp.nextText();
						object.put(sTag, val);
					}

				}

				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return object;
	}
}
