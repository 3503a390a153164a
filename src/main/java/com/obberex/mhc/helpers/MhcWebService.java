/*
 * Sends HTTP requests through HttpURLConnection and returns the responses as strings, streams or
 * files. All methods except sendGet get their connection from _getHTTPConnection. It sets the
 * timeouts and user agent and copies the WebView cookies for the target host, adding the stored
 * session cookie when sessionid is missing. sendPost records the HTTP status in one static field
 * shared by every caller and thread, read back through getResponseCode. sendPost and both uploads
 * catch every exception and return an empty string, while sendGet, openInputStreamForImageDownload
 * and the download methods let exceptions reach the caller.
 */
package com.obberex.mhc.helpers;

import android.util.Log;
import android.webkit.CookieManager;

import com.obberex.mhc.data.MhcUser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MhcWebService {
  
    //the timeout until a connection is established
    static final int CONNECTION_TIMEOUT = 60 * 1000;
    /**
     * Response header name read by sendGet; requests send their cookies under COOKIE instead.
     */
    static final String COOKIES_HEADER = "Set-Cookie";
    static final String COOKIE = "Cookie";
    private static final String TAG = "MhcWebService";

    /**
     * One value for the whole process, so concurrent posts overwrite each other's code.
     */
    private static int responseCode;

    /**
     * Appends a fixed app tag and the number 802 to the system http.agent property; if that
     * property is unset, the result starts with the text null.
     */
    private static String getUserAgentString(){
        String s = System.getProperty("http.agent");
        s = s + " EPAndroid";

        int version = 802;
        s = s + "/" + version;


        return s;
    }



    /**
     * Returns an unconnected connection with timeouts, user agent and cookies applied, or null if
     * the URL is malformed or opening fails. Cookies are looked up by protocol and host only,
     * ignoring path and port.
     */
    private static HttpURLConnection _getHTTPConnection(String urlString) {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(CONNECTION_TIMEOUT);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setRequestProperty("User-Agent", getUserAgentString());

            CookieManager cookieManager = CookieManager.getInstance();
            if(cookieManager.hasCookies()){

                String cookies = cookieManager.getCookie(String.format("%s://%s", url.getProtocol(), url.getHost()));
                if(cookies != null && !cookies.isEmpty()){

                    // The stored session string is added after a semicolon only when some cookie
                    // already exists for the host and none contains sessionid. Any failure while
                    // fetching it leaves the cookies unchanged.
                    if(!cookies.contains("sessionid")){
                        try {
                        cookies = String.format("%s;%s", cookies, UIHelper.getSession(MhcUser.getInstance().getContext()));
                        }catch (Exception e){

                        }
                    }

                    conn.setRequestProperty(COOKIE, cookies);

                }
            }
            
        } catch (Exception e) {
                Log.e(TAG,e.toString());
                return null;
        }

        return conn;
    }

    /**
     * POSTs form-encoded data and returns the body with line breaks removed: lines a and b come
     * back as ab. For a non-200 status or any exception it returns an empty string.
     */
    public static String sendPost(String url, String postData) {

        OutputStream outputStream = null;
        String response = "";

        try {

            // If this returns null, the next call throws NullPointerException inside the try,
            // which is caught and gives an empty string.
            HttpURLConnection conn = _getHTTPConnection(url);
            
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            
            conn.connect();
            
            outputStream = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            
            // A null postData sends an empty body.
            if(postData!=null)
                writer.write(postData);            

            writer.flush();

            writer.close();
            outputStream.close();
            
            // Called after the body stream is closed; it waits for the server's reply.
            int responseCode = conn.getResponseCode();
                       
            setResponseCode(responseCode);
            
            if (getResponseCode() == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                
                String decodedString;

                while ((decodedString = in.readLine()) != null) {
                    response += decodedString; 
                }
            }

        } catch (Exception ex) {
            Log.e(TAG,ex.toString());
            ex.printStackTrace();
        }

        return response;
    }

    /**
     * GETs the URL without the cookie handling or timeouts of _getHTTPConnection and returns the
     * body with line breaks removed. getInputStream throws IOException for status 400 or above, so
     * those replies reach the caller as exceptions rather than an empty string.
     */
    public static String sendGet(String url) throws Exception {
 
		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
 
		// optional default is GET
		con.setRequestMethod("GET");
 
		//add request header
		con.setRequestProperty("User-Agent", getUserAgentString());
 
		List<String> cookieHeaderList = con.getHeaderFields().get(COOKIES_HEADER);
        if(cookieHeaderList!=null){
            for (String cookie : cookieHeaderList) {
            }
        }
 		
		int responseCode = con.getResponseCode();
 
		BufferedReader in = new BufferedReader(
		        new InputStreamReader(con.getInputStream()));
		String inputLine;
		StringBuffer response = new StringBuffer();
 
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();
 
		return response.toString();
 
	}
 
    /**
     * Returns the open body stream for status 200, or null for any other status or when no
     * connection could be made; the caller owns and must close the stream.
     */
    public static InputStream openInputStreamForImageDownload(String urlString) throws IOException{
        InputStream is = null;        
        HttpURLConnection conn = _getHTTPConnection(urlString);
        
        if(conn == null) 
            return is;
                
        conn.setDoInput(true);        
        conn.connect();
        
        if(conn.getResponseCode() == 200) {
            is = conn.getInputStream();
            
        }     
        
        return is;
        
    }
    
    /**
     * Writes the body to newFIle and returns true only for status 200; other statuses are logged
     * and return false.
     */
    public static boolean downloadFileFromServer(String urlString, File newFIle) throws IOException{
        
        HttpURLConnection conn = _getHTTPConnection(urlString);
        boolean result =  false;
        
        int responseCode = conn.getResponseCode();
                
        if(responseCode == 200) {
           
            InputStream in = conn.getInputStream();
            // false means overwrite, not append.
            FileOutputStream out = new FileOutputStream(newFIle,false);
            // Copies in 4 KB chunks, writing only as many bytes as each read returned.
            byte[] buffer = new byte[4 * 1024];
            int length;
            
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            
            out.flush();
            out.close();            
            in.close();
            
            result = true;
            
        } else {
                        
            Log.e(TAG,"No file to download. Server replied HTTP code: " + responseCode);            
        }

        conn.disconnect();
        
        return result;
    }
    
    
    /**
     * Works like downloadFileFromServer but writes to a stream supplied by the caller. This method
     * closes that stream on success and leaves it open after a non-200 status.
     */
    public static boolean downloadFileToOutputStream(String urlString, FileOutputStream out ) throws IOException{
        
        HttpURLConnection conn = _getHTTPConnection(urlString);
        boolean result =  false;
        
        int responseCode = conn.getResponseCode();
                
        if(responseCode == 200) {
           
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[4 * 1024];
            int length;
            
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            
            out.flush();
            out.close();            
            in.close();
            
            result = true;
            
        } else {
                        
            Log.e(TAG,"No file to download. Server replied HTTP code: " + responseCode);            
        }

        conn.disconnect();
        
        return result;
    }
    
    /**
     * Builds a multipart/form-data body by hand: one file part, then one text/plain part per
     * parameter, then the closing boundary. Returns the response body for status 200, and an empty
     * string for any other status or exception.
     */
    public static String uploadMultipartData(String url, List<NameValuePair> parameters, File file, String fileFieldName, String mimeType) {

        String NEWLINE = "\r\n";
        String lineEnd = NEWLINE;
        String twoHyphens = "--";
        // The current time in milliseconds sits between runs of asterisks, so a time of 1000 gives
        // *****1000*****.
        String boundary =  "*****"+Long.toString(System.currentTimeMillis())+"*****";
        
        try {
            
            HttpURLConnection conn = _getHTTPConnection(url);
            DataOutputStream outputStream;

            FileInputStream fileInputStream = new FileInputStream(file);

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // Replaces the user agent set by _getHTTPConnection with a prefixed form.
            conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0 " + getUserAgentString());
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            
            outputStream = new DataOutputStream( conn.getOutputStream() );
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fileFieldName + "\"; fileName=\"" + file.getName() + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: " + mimeType + lineEnd);
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            outputStream.writeBytes(lineEnd);
            
            // The buffer is the smaller of available() and 1 MB, so a 300 KB file gets a 300 KB
            // buffer and a 3 MB file gets a 1 MB buffer refilled on each pass.
            int bytesAvailable = fileInputStream.available();

            int maxBufferSize = 1 * 1024 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            // Ends once available() reaches 0, because the next read asks for zero bytes and
            // returns 0.
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bufferSize);
                bytesAvailable = bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            outputStream.writeBytes(lineEnd);

            // add the parameters
            for(NameValuePair p: parameters) {
                // writeBytes writes only the low eight bits of each character of the name and
                // value.
                String paramName = p.getName();
                String value = p.getValue();

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + paramName + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: " + "text/plain" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(value);

                outputStream.writeBytes(lineEnd);                
            }

            // The boundary followed by two hyphens ends the multipart body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Responses from the server (code and message)
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = "";

            // The response body is read only for status 200, with its lines joined without
            // separators.
            if (serverResponseCode == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    serverResponseMessage += line;
                }              
                
            }

            fileInputStream.close();
            outputStream.close();
            
            return serverResponseMessage;
            
        } catch (Exception e) {
            Log.e(TAG,"UPLOAD FAILED RESPONSE CODE >>> "+ e);
            return "";
        }
        
    }
    
    /**
     * The multi-file variant writes one part per map entry, named by its key, before the
     * parameters, and all files share one mimeType. Parts follow HashMap iteration order, which is
     * not insertion order.
     */
    public static String uploadMultipartData(String url, List<NameValuePair> parameters, HashMap<String, File> files, String mimeType) {

        String NEWLINE = "\r\n";
        String lineEnd = NEWLINE;
        String twoHyphens = "--";
        String boundary =  "*****"+Long.toString(System.currentTimeMillis())+"*****";
        
        try {
            
            HttpURLConnection conn = _getHTTPConnection(url);
            DataOutputStream outputStream;


            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0 " + getUserAgentString());
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            
            
            outputStream = new DataOutputStream( conn.getOutputStream() );
            
            
            for(Map.Entry<String, File> entry: files.entrySet()){
                String fileFieldName = entry.getKey();
                File file = entry.getValue();

                FileInputStream fileInputStream = new FileInputStream(file);

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fileFieldName + "\"; fileName=\"" + file.getName() + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: " + mimeType + lineEnd);
                outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                outputStream.writeBytes(lineEnd);
                
                // The same 1 MB-capped buffer scheme as the single-file upload, sized again for
                // each file.
                int bytesAvailable = fileInputStream.available();

                int maxBufferSize = 1 * 1024 * 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                // read file and write it into form...
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bufferSize);
                    bytesAvailable = bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                outputStream.writeBytes(lineEnd);

                // Each file stream is closed inside its own iteration, before the next file opens.
                fileInputStream.close();    
            }
            
            // add the parameters
            for(NameValuePair p: parameters) {
                String paramName = p.getName();
                String value = p.getValue();

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + paramName + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: " + "text/plain" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(value);

                outputStream.writeBytes(lineEnd);                
            }

            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Responses from the server (code and message)
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = "";

            if (serverResponseCode == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    serverResponseMessage += line;
                }                                             
            }            

            // Only the output stream is closed here; the file streams were already closed in the
            // loop.
            outputStream.close();
            
            return serverResponseMessage;
            
        } catch (Exception e) {
            Log.e(TAG, "Upload failed ... "+ e);
            return "";
        }
        
    }

    /**
     * Only sendPost sets this value within this class.
     */
    public static void setResponseCode(int responseCode) {
        MhcWebService.responseCode = responseCode;
    }
    
    /**
     * Returns the code from the latest sendPost that got a reply, or 0 if none has.
     */
    public static int getResponseCode() {
        return responseCode ;
    }

}
