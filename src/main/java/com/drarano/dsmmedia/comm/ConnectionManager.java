/*
 * Sends a request to a server through Apache HttpClient and reports the response body together
 * with the status reason phrase. It also has helpers that read device connectivity state.
 * sendRequestFromHttpClient URL-encodes the given text and appends it to the shared static
 * REQUESTPATH. It sends the same text as an xmlmsg header and posts the request; a code other than
 * 200 leaves the body null. REQUESTPATH must be set before any call, because it is concatenated as
 * is.
 */
package com.drarano.dsmmedia.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.drarano.dsmmedia.util.CodeEncodeUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ConnectionManager {

    /**
     * Base URL prefix shared by every call; if it is still null, string concatenation makes the
     * request URL begin with the text null.
     */
    public static String REQUESTPATH = null ;
    
    /** Flag : whether is p2p test model */
    private static final boolean P2P_TEST_FLAG = true ;
    private static final int CONNECTTIME = 5*1000 ;
    
    public static String sendRequestFromHttpClient(Context context, String urlpath) {
        String responsestr = null ;
        String responseMessage = null ;
        try {
            if (checkNetworkIsValid(context)) {

                // Any double quote left by the encoder is replaced with %22, so one string serves
                // both in the URL and in the header.
                String sXML = CodeEncodeUtil.encodeURIcomponent(urlpath).replaceAll("\"", "%22") ;

                String httpUrl = REQUESTPATH + sXML;
                System.out.println("--- REQUESTPATH : " + REQUESTPATH) ;
                
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(httpUrl);
                httpPost.addHeader("Content-Type",
                        "application/x-www-form-urlencoded");
                httpPost.addHeader("Connection", "Keep-Alive");
                httpPost.addHeader("Charset", "UTF-8");
                // The encoded text travels twice, once appended to the request path and once in
                // this header.
                httpPost.addHeader("xmlmsg", sXML);

                // Blocks until the server replies; transport failures surface as IOException and
                // are caught by the outer handler, so the caller only ever gets the joined string.
                HttpResponse httpResponse = httpclient.execute(httpPost);

                int code = httpResponse.getStatusLine().getStatusCode();// 200,500,...
                
                System.out.println("--- response code : " + code) ;
                responseMessage = httpResponse.getStatusLine().getReasonPhrase() ;
                System.out.println("--- responseMessage : " + responseMessage) ;
                try {
                    // Only a 200 reads the entity. Codes 403, 419 and any other code each raise
                    // their own exception type, and all are caught just below, so none reaches the
                    // caller.
                    if (code == 200) {
                        responsestr = EntityUtils.toString(httpResponse.getEntity());
                    } else if (code == 403) {
                        throw new com.drarano.dsmmedia.exception.Response403Exception(
                                context);
                    } else if (code == 419) {
                        throw new com.drarano.dsmmedia.exception.Response419Exception(
                                context);
                    } else {
                        throw new com.drarano.dsmmedia.exception.ResponseNot200Exception(
                                context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("--- sendRequestFromHttpClient Exception :" + e) ;
                    try{
                        System.out.println("--- sendRequestFromHttpClient Exception 1");
                        throw new com.drarano.dsmmedia.exception.Response403Exception(
                            context);
                    }
                    catch (com.drarano.dsmmedia.exception.Response403Exception e2) {
                        System.out.println("--- sendRequestFromHttpClient Response403Exception :" + e2);
                        System.out.println("--- sendRequestFromHttpClient Exception 2");
                    }

                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            System.out.println("--- sendRequestFromHttpClient IllegalStateException :" + e) ;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            System.out.println("--- sendRequestFromHttpClient MalformedURLException :" + e) ;
        } catch (ProtocolException e) {
            e.printStackTrace();
            System.out.println("--- sendRequestFromHttpClient ProtocolException :" + e) ;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("--- sendRequestFromHttpClient IOException :" + e) ;
        }

        return responsestr + "@@" + responseMessage;
    }

    /**
     * Reports the network as usable without checking anything, so sendRequestFromHttpClient always
     * goes on to build and send the request.
     */
    public static boolean checkNetworkIsValid(Context context) {
        System.out.println("--- checkNetworkIsValid P2P_TEST Mode");
        return true;
    }

    /**
     * Judge airplane mode is in
     */
    private static boolean isAirplaneModeOn(Context context) {
        // A missing airplane-mode setting reads as 0 and counts as off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * True only when the connectivity service reports an active network that is available; a null
     * active network or any exception while asking gives false.
     */
    public static boolean checkNetwork(Context context) {
        try {
            ConnectivityManager manager = null;
            manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    

}
