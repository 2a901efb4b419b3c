/*
 * Sends authenticated requests to one fixed HTTPS web service and turns the JSON replies into
 * dtoHttpRequest objects. A caller first calls SetRequestType, which sets both the URL page and
 * the cache key, and then calls one of the request or upload methods. Those methods pin a
 * certificate through CertpinningUtil and add the AuthField1 and AuthField2 headers from
 * AppSettings. The ones that build their own pinned connection retry once with the temporary
 * certificate when the first attempt fails. Failures come back as a DTO error flag, a
 * RuntimeException (INVALID_TOKEN for an invalid-token body) or a false upload result, and all
 * instance fields are unsynchronised.
 */
package com.elretro.ap7.util;

import android.content.Context;
import android.util.Log;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.CONST;
import com.elretro.ap7.R;
import com.elretro.ap7.dal.dalCache;
import com.elretro.ap7.dto.dtoDataCache;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.service.ApacheSecureSocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebService {
    /**
     * Tag passed to the shared logger by the upload methods when they record a failure.
     */
    private final String PAGENAME = "WebService";

    /**
     * Connect timeout in milliseconds, so 15000 is 15 s. The Apache clients also use it as their
     * socket timeout. The upload methods and the OkHttp multipart call ignore it and use their own
     * values or the library defaults.
     */
    private int mnConnectionTimeOut = 15000;
    /**
     * Fixed at 20000 ms (20 s) for every instance because there is no setter. The upload methods
     * set no read timeout at all.
     */
    private int mnReadTimeOut = 20000;

    /**
     * Message of the RuntimeException thrown when a reply body contains INVALID_TOKEN_MSG. Callers
     * can compare an exception's getMessage() with this constant to detect a rejected token.
     */
    public static final String INVALID_TOKEN = "INVALID_TOKEN";
    /**
     * Matched as a raw substring of the response text, so quoting and spacing must match character
     * for character. A body with a space after the colon would not be detected.
     */
    private final String INVALID_TOKEN_MSG = "\"Message\":\"Invalid token.\"";

    public static final String SHARE_PHOTOS_SERVICE = "https://api.service.example/WebService/VibeSvc.svc/downloadsharedphoto";
    /**
     * Returned unchanged by GetPhotoServer.
     */
    private final String msPhotoServer = "https://storage.service.example/profilephoto/";

    /**
     * Cache key for dalCache, set by SetRequestType to the enum constant's name. For example,
     * GET_PROFILE caches under "GET_PROFILE".
     */
    private String msRequestType = "";
    /**
     * Appended directly after the service base in every request URL, so it needs its own leading
     * slash. It is set by SetRequestType or setURLPage.
     */
    private String msURLPage = "";
    /**
     * Last failure text from the lsData upload variants, read through GetErrorMessage. Nothing in
     * this class clears it, so the text of an earlier failure survives later successful calls.
     */
    private String msErrorMessage = "";
    /**
     * May be null. The cache methods then do nothing, but GetString, which several no-internet
     * checks use, would throw a NullPointerException.
     */
    private Context context;

    /**
     * Each constant names one server operation. SetRequestType maps it to a URL page and uses
     * name() as the cache key, so renaming a constant changes its key and leaves entries stored
     * under the old name unreachable.
     */
    public enum WebRequestType {
        VERIFY_AGE,
        ANONYMOUS_LOGIN,
        SIGN_UP, SOCIAL_SIGN_UP,
        LOGIN, FACEBOOKLOGIN, UPDATE_PROFILE, GET_PROFILE,
        PREPARE_UPLOAD, PREPARE_RESUME, ADD_CONTACT,
        GET_CONTACT_REQUEST_LIST, GET_ROSTER_LIST, PREPARE_PROFILE_PHOTO,
        UPLOAD_PROFILE_PHOTO, UPLOAD_PROFILE_PHOTO_FILE, GET_TOP_FEATURED,
        GET_CATEGORY_LIST, GET_FEATURED_LIST, GET_EASETUNES_DETAILS,
        RESET_PASSWORD, UPDATE_EMAIL, UPDATE_DATA1, UPDATE_CODE,
        NEW_CONTACT_REQUEST, PROCESS_CONTACT, PROCESS_CONTACT_REQUEST, GET_CONTACT_REQUEST,
        GET_PARTNER_INFO, PREPARE_PHOTO_CHAT, UPLOAD_PHOTO_CHAT, DOWNLOAD_PHOTO_CHAT, GET_NOTIFIED,
        GETNEWSLIST, GET_NEWS_COUNT, GET_MASSAGER_IMAGE, RENEW_TOKEN, APP_PREORDER, PING_SERVER,
        INVITE_PARTNER, GET_MARKET_ITEMS, PURCHASE_FANTASY, DOWNLOAD_FANTASY,
        GET_DOWNLOADED_FANTASY, GET_CONTACT_LIST,
        NEW_MULTIPLE_CONTACT_REQUEST, PROCESS_MULTIPLE_CONTACT_REQUEST, SEND_DIAGNOSTIC,
        FLAG_MARKET_FANTASY, LOVE_FANTASY_ITEM, UPLOAD_VOICE_MESSAGE, DOWNLOAD_VOICE_MESSAGE,
        VERIFY_CREDIT, SEND_SUPPORT_REQUEST, GENERATE_REFERRAL_CODE, ADD_INVITATION, ACCEPT_INVITATION,
        PROCESS_INVITATION, NEW_CALL_LOG, AVAILABLE_CALL_TIME, UPDATE_AVAILABLE_CALL_TIME, GET_MARKET_ITEM,
        CHATBOT, GETCHATBOTLIST, CHATBOT_PENDING_RESPONSE, CLAIM_PROMO, LOG_APP_ERROR, GETACCOUNTINFO
    }

    /**
     * Keeps the given context for resource strings and the dalCache calls; no network work happens
     * here.
     */
    public WebService(Context context) {
        this.context = context;
    }

    /**
     * Both the connect and the socket timeout come from mnConnectionTimeOut. mnReadTimeOut applies
     * only to the HttpsURLConnection paths.
     */
    public HttpClient GetHttpsClient() {
        // Fresh params per call, so each client copies mnConnectionTimeOut at build time. A later
        // SetConnectionTimeOut does not reach clients that are already built.
        HttpParams params = new BasicHttpParams();

        // HTTP/1.1 with UTF-8 as the default content charset for entities that do not declare
        // their own.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        HttpConnectionParams.setConnectionTimeout(params, mnConnectionTimeOut);
        HttpConnectionParams.setSoTimeout(params, mnConnectionTimeOut);

        // Plain http on port 80 is registered alongside https, so this client also accepts http
        // URLs.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // If building the primary pinned factory throws, the exception is swallowed and only http
        // stays registered. An https request then fails inside execute, and the callers treat that
        // as a reason to retry on the temporary-certificate client.
        try {
            schemeRegistry.register(new Scheme("https", new ApacheSecureSocketFactory(null, checkSSLCertificate(), true, false), 443));
        } catch (Exception ex) {
        }

        // Each client gets its own ThreadSafeClientConnManager. HTTPGetJson and HTTPSPostGetJson
        // shut the manager down after use, which closes its pooled connections.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);

        return httpClient;
    }

    /**
     * Builds the same client as GetHttpsClient except that https pins the temporary certificate.
     * Within this class it serves only as the retry client after a primary attempt throws.
     */
    public HttpClient GetHttpsClientTempCert() {
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        HttpConnectionParams.setConnectionTimeout(params, mnConnectionTimeOut);
        HttpConnectionParams.setSoTimeout(params, mnConnectionTimeOut);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        try {
            schemeRegistry.register(new Scheme("https", new ApacheSecureSocketFactory(null, checkSSLCertificateTemp(), true, false), 443));
        } catch (Exception ex) {
        }

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);

        return httpClient;
    }

    /**
     * Joins the entries as key=value pairs separated by &, encoding both sides as UTF-8 form data,
     * so {q: "a b&c"} gives q=a+b%26c. The order follows HashMap iteration, which is unspecified.
     * An empty map gives an empty string, and a null key or value makes URLEncoder.encode throw.
     */
    public String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator is written before every entry except the first, so no leading or
            // trailing & appears.
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    // get current certificate
    private List<X509Certificate> checkSSLCertificate() throws Exception {
        // Builds a one-element list holding the primary pinned certificate. A conversion failure
        // propagates, and each caller catches it.
        String cert = CONST.PINNED_CERTIFICATE;
        final List<X509Certificate> trustedCerts = new ArrayList<X509Certificate>();
        trustedCerts.add(CertpinningUtil.convertToX509Certificate(cert));
        return trustedCerts;
    }

    // get temp/new certificate
    private List<X509Certificate> checkSSLCertificateTemp() throws Exception {
        // Same as checkSSLCertificate but loads the temporary certificate instead of the primary
        // one.
        String cert = CONST.TEMP_PINNED_CERTIFICATE; //for new cert
        final List<X509Certificate> trustedCerts = new ArrayList<X509Certificate>();
        trustedCerts.add(CertpinningUtil.convertToX509Certificate(cert));
        // Logged on every call, so each fallback to the temporary certificate leaves an info
        // entry.
        Log.i("HttpsClientTempCert", "CHANGED");
        return trustedCerts;
    }

    /**
     * Entry GET over HttpsURLConnection. It builds the URL from msURLPage, an optional username
     * segment and optional query parameters, sends the auth headers and parses a 200 reply as a
     * JSON object. Any exception in the attempt, the INVALID_TOKEN check included, triggers one
     * retry through the three-argument overload with the temporary certificate. If the retry also
     * fails, the first attempt's message is thrown.
     */
    public dtoHttpRequest HttpNewGet(HashMap<String, String> params, String username) throws Exception {
        // Fails fast with a localised message before any socket is opened.
        if (!AppSettings.hasInternet())
            throw new RuntimeException(GetString(R.string.no_internet_connection));

        dtoHttpRequest dto = new dtoHttpRequest();
        URL url = null;
        HttpsURLConnection urlConnection = null;
        InputStream in = null;

        SSLSocketFactory socketFactory = null;
        try {
            // If the primary certificate cannot be loaded, the factory stays null.
            // setSSLSocketFactory then throws IllegalArgumentException inside the try below, which
            // sends the call straight to the temporary-certificate retry.
            javax.net.ssl.SSLContext ctx = CertpinningUtil.getPinnedSSLContext(null, checkSSLCertificate(), true, false);
            socketFactory = ctx.getSocketFactory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // msURLPage is appended to the base as is. An empty page targets the bare base path. The
        // username segment goes on the path, before the query string.
        String urlconn = "https://api.service.example/WebService" + msURLPage;
        try {
            if (username != null && !username.isEmpty()) {
                // With the GET_PROFILE page, username "bob" and params {id: "7"}, the URL ends in
                // getuserprofile/bob?id=7. The username is appended as written, without URL
                // encoding.
                urlconn = urlconn + "/" + username;
            }

            if (params != null && !params.isEmpty()) {
                // Query values pass through getPostDataString, so they are encoded, unlike the
                // username segment.
                urlconn = urlconn + "?" + getPostDataString(params);
            }

            url = new URL(urlconn);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(socketFactory);
            urlConnection.setConnectTimeout(mnConnectionTimeOut);
            urlConnection.setReadTimeout(mnReadTimeOut);

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-type", "application/json");
            // The nickname and token are read from AppSettings at call time, so a token renewed
            // between calls is used by the next request.
            urlConnection.setRequestProperty("AuthField1", AppSettings.getNicknameStatic());
            urlConnection.setRequestProperty("AuthField2", AppSettings.getTokenStatic());
            // Opens the TLS connection with the pinned factory. A certificate that does not match
            // the pin throws here and falls to the retry below.
            urlConnection.connect();

            // Only 200 counts as success. Any other code, such as 401 or 500, sets the error flag
            // and returns normally without a retry.
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                // Lines are joined with no separator, so line breaks in the body disappear. This
                // is harmless for JSON, where raw newlines are only whitespace between tokens.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                //Convert the string result to a JSON Object
                JSONObject jObject = (JSONObject) new JSONTokener(result.toString()).nextValue();

                // For a non-object body, nextValue returns a JSONArray or a plain value, and the
                // cast above throws ClassCastException. An empty body makes nextValue throw
                // JSONException. Either failure goes to the retry.
                if (jObject != null) {
                    dto.SetJSONResult(jObject);
                }

                // The token text is checked only after parsing succeeds, and this method's own
                // catch catches the throw. An invalid token is therefore retried once with the
                // temporary certificate before the INVALID_TOKEN message reaches the caller.
                if (result.toString().indexOf(INVALID_TOKEN_MSG) > -1) {
                    throw new RuntimeException(INVALID_TOKEN);
                }

            } else {
                // The DTO carries the HTTP reason phrase, for example "Not Found" for a 404.
                // Reading it can itself throw; that is ignored, so the error flag still stands.
                dto.SetError(true);
                try {
                    dto.SetErrorMessage(urlConnection.getResponseMessage());
                } catch (Exception error) {
                }
            }
        } catch (Exception e) {
            // retry with the temporary pinned certificate
            try {
                // The retry reuses params and username and runs a complete new request. When it
                // succeeds, its DTO replaces the first one, and the finally below still closes the
                // first connection.
                javax.net.ssl.SSLContext ctx = CertpinningUtil.getPinnedSSLContext(null, checkSSLCertificateTemp(), true, false);
                dto = HttpNewGet(params, username, ctx.getSocketFactory());
            } catch (Exception ex) {
                ex.printStackTrace();
                String err;
                // The caller sees the first attempt's message, or its exception class name when
                // the message is null. The retry's own failure is only printed. If the first
                // failure was INVALID_TOKEN, that text is what the caller gets.
                if (e.getMessage() != null) {
                    err = e.getMessage();
                } else {
                    err = e.getClass().getName().toString();
                }
                throw new RuntimeException(err);
            }
        } finally {
            // Runs on every exit, including after a successful retry, so the first attempt's
            // stream and connection are released.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return dto;
    }

    /**
     * Same GET as the two-argument overload but with the caller's socket factory and no retry.
     * Every failure, INVALID_TOKEN included, is rethrown as a RuntimeException carrying the
     * original message or the exception class name.
     */
    public dtoHttpRequest HttpNewGet(HashMap<String, String> params, String username, SSLSocketFactory socketFactory) throws Exception {
        if (!AppSettings.hasInternet())
            throw new RuntimeException(GetString(R.string.no_internet_connection));

        dtoHttpRequest dto = new dtoHttpRequest();
        URL url = null;
        HttpsURLConnection urlConnection = null;
        InputStream in = null;

        String urlconn = "https://api.service.example/WebService" + msURLPage;
        try {
            if (username != null && !username.isEmpty()) {
                urlconn = urlconn + "/" + username;
            }

            if (params != null && !params.isEmpty()) {
                urlconn = urlconn + "?" + getPostDataString(params);
            }

            url = new URL(urlconn);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // A null factory makes setSSLSocketFactory throw IllegalArgumentException, which the
            // catch below rethrows with its message.
            urlConnection.setSSLSocketFactory(socketFactory);
            urlConnection.setConnectTimeout(mnConnectionTimeOut);
            urlConnection.setReadTimeout(mnReadTimeOut);

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestProperty("AuthField1", AppSettings.getNicknameStatic());
            urlConnection.setRequestProperty("AuthField2", AppSettings.getTokenStatic());
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                //Convert the string result to a JSON Object
                JSONObject jObject = (JSONObject) new JSONTokener(result.toString()).nextValue();

                if (jObject != null) {
                    dto.SetJSONResult(jObject);
                }

                // Thrown inside the try, so the catch below wraps it again. The new
                // RuntimeException still has INVALID_TOKEN as its message.
                if (result.toString().indexOf(INVALID_TOKEN_MSG) > -1) {
                    throw new RuntimeException(INVALID_TOKEN);
                }

            } else {
                dto.SetError(true);
                try {
                    dto.SetErrorMessage(urlConnection.getResponseMessage());
                } catch (Exception error) {
                }
            }
        } catch (Exception e) {
            String err;
            if (e.getMessage() != null) {
                err = e.getMessage();
            } else {
                err = e.getClass().getName().toString();
            }
            throw new RuntimeException(err);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return dto;
    }

    /**
     * GET on msURLPage through the Apache client with the primary pin. Any exception from the
     * first execute or from ProcessRequest, INVALID_TOKEN included, causes one retry on a
     * temporary-certificate client. A failure in that retry is either recorded on the DTO or
     * propagates, as handled below.
     */
    public dtoHttpRequest HTTPGetJson() {
        if (!AppSettings.hasInternet())
            throw new RuntimeException(GetString(R.string.no_internet_connection));

        // Unlike HttpNewGet, no username or query string is added; the URL is the base plus
        // msURLPage only.
        final String URL = "https://api.service.example/WebService" + msURLPage;
        dtoHttpRequest dto = new dtoHttpRequest();

        HttpClient client = GetHttpsClient();

        try {
            HttpGet httpget = new HttpGet(URL);
            httpget.setHeader("Accept", "application/json");
            httpget.setHeader("Content-type", "application/json");
            httpget.setHeader("AuthField1", AppSettings.getNicknameStatic());
            httpget.setHeader("AuthField2", AppSettings.getTokenStatic());

            // This catch also covers ProcessRequest. A non-JSON 200 body or an invalid-token body
            // is therefore retried as if the connection had failed.
            try {
                dto = ProcessRequest(client.execute(httpget));
            } catch (Exception e) {
                // The temporary client has its own connection manager, and the inner finally shuts
                // it down whether or not the retry succeeds.
                HttpClient tempClient = GetHttpsClientTempCert();
                try {
                    dto = ProcessRequest(tempClient.execute(httpget));
                } finally {
                    tempClient.getConnectionManager().shutdown();
                }
            }

        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException and ClientProtocolException are IOException subclasses
            // caught ahead of the IOException clause, so they return the DTO without the error
            // flag. Only exceptions from the retry reach these clauses. A RuntimeException from
            // the retry, such as INVALID_TOKEN, skips them and reaches the caller.
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from the retry, such as a timeout, comes back as an error flag with
            // the exception message rather than as a thrown exception.
            dto.SetError(true);
            dto.SetErrorMessage(e.getMessage());
        } finally {
            // Shuts down the primary client's manager on every exit, including when a
            // RuntimeException propagates.
            client.getConnectionManager().shutdown();
        }

        return dto;
    }

    /**
     * Same GET as HTTPGetJson but with "/" and page appended to msURLPage, so page "42" on the
     * GET_PROFILE page gives getuserprofile/42. The temporary-certificate retry runs on a client
     * built inline. An IOException from that retry is printed and returns a DTO with no error flag
     * and no result, while a RuntimeException reaches the caller.
     */
    public dtoHttpRequest GetMethod(String page) {
        if (!AppSettings.hasInternet())
            throw new RuntimeException(GetString(R.string.no_internet_connection));

        final String URL = "https://api.service.example/WebService" + msURLPage + "/" + page;
        dtoHttpRequest dto = new dtoHttpRequest();

        HttpClient client = GetHttpsClient();

        try {
            HttpGet httpget = new HttpGet(URL);
            httpget.setHeader("Accept", "application/json");
            httpget.setHeader("Content-type", "application/json");
            httpget.setHeader("AuthField1", AppSettings.getNicknameStatic());
            httpget.setHeader("AuthField2", AppSettings.getTokenStatic());

            try {
                dto = ProcessRequest(client.execute(httpget));
            } catch (Exception e) {
                dto = ProcessRequest(GetHttpsClientTempCert().execute(httpget));
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dto;
    }

    /**
     * POST of params as a JSON body through the Apache client, with the same
     * primary-then-temporary retry and error handling as HTTPGetJson. A null params makes toString
     * throw a NullPointerException, which these catches do not handle, though the finally still
     * shuts the client down.
     */
    public dtoHttpRequest HTTPSPostGetJson(JSONObject params) {
        if (!AppSettings.hasInternet())
            throw new RuntimeException(GetString(R.string.no_internet_connection));

        final String URL = "https://api.service.example/WebService" + msURLPage;
        dtoHttpRequest dto = new dtoHttpRequest();

        HttpClient client = GetHttpsClient();

        try {
            HttpPost httppost = new HttpPost(URL);
            // The JSON text is encoded as UTF-8 bytes, and the explicit Content-type header below
            // marks it as JSON.
            StringEntity jsonEntity = new StringEntity(params.toString(), HTTP.UTF_8);
            httppost.setEntity(jsonEntity);
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");
            httppost.setHeader("AuthField1", AppSettings.getNicknameStatic());
            httppost.setHeader("AuthField2", AppSettings.getTokenStatic());

            // The same HttpPost, body included, is executed again on the retry client. A
            // StringEntity is repeatable, so its content can be sent twice.
            try {
                dto = ProcessRequest(client.execute(httppost));
            } catch (Exception e) {
                HttpClient tempClient = GetHttpsClientTempCert();
                try {
                    dto = ProcessRequest(tempClient.execute(httppost));
                } finally {
                    tempClient.getConnectionManager().shutdown();
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            dto.SetError(true);
            dto.SetErrorMessage(e.getMessage());
        } finally {
            client.getConnectionManager().shutdown();
        }

        return dto;
    }

    /**
     * Turns an Apache response into a DTO. A 200 with a body is read as text and parsed as a JSON
     * object; any other status sets the error flag with the reason phrase. Any exception inside,
     * parse failures and the invalid-token check included, is rethrown as a RuntimeException with
     * the original message or the exception class name.
     */
    public dtoHttpRequest ProcessRequest(HttpResponse response) {
        dtoHttpRequest dto = new dtoHttpRequest();
        try {
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity resEntity = response.getEntity();
                // A 200 with no entity returns an empty DTO with no error flag and no JSON result.
                if (resEntity != null) {
                    InputStream inputStream = resEntity.getContent();

                    String result = convertStreamToString(inputStream);
                    inputStream.close();

                    // new JSONObject accepts only an object, so an array body or blank text throws
                    // JSONException, which the catch below turns into a RuntimeException.
                    JSONObject json = new JSONObject(result);
                    dto.SetJSONResult(json);
                    // The result is stored before the token check, but the throw discards this
                    // DTO, so the caller gets only the INVALID_TOKEN exception.
                    if(result.indexOf(INVALID_TOKEN_MSG) > -1) {
                        throw new RuntimeException(INVALID_TOKEN);
                    }
                }
            } else {
                dto.SetError(true);
                try {
                    // getReasonPhrase gives text such as "Unauthorized" for a 401. A failure while
                    // reading it leaves the message unset but keeps the error flag.
                    dto.SetErrorMessage(response.getStatusLine().getReasonPhrase());
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            String err;
            if (e.getMessage() != null) {
                err = e.getMessage();
            } else {
                err = e.getClass().getName().toString();
            }
            throw new RuntimeException(err);
        }

        return dto;
    }

    /**
     * Posts a caller-built OkHttp body to msURLPage with the auth headers and returns the raw
     * OkHttp response, which the caller has to read and close. Only an IOException from the first
     * call triggers the retry, because non-2xx statuses come back as ordinary responses. The
     * method returns null when both attempts throw IOException.
     */
    public okhttp3.Response HTTPPostMultiPart(okhttp3.RequestBody requestBody) {
        if (!AppSettings.hasInternet())
            throw new RuntimeException(GetString(R.string.no_internet_connection));

        final String URL = "https://api.service.example/WebService" + msURLPage;
        okhttp3.Response response = null;

        SSLSocketFactory socketFactory = null;
        try {
            javax.net.ssl.SSLContext ctx = CertpinningUtil.getPinnedSSLContext(null, checkSSLCertificate(), true, false);
            socketFactory = ctx.getSocketFactory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // This client uses OkHttp's default timeouts, not mnConnectionTimeOut.
        OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(socketFactory).build();
        // Content-Type comes from requestBody itself, so only the two auth headers are added here.
        okhttp3.Request request = new okhttp3.Request.Builder()
                .addHeader("AuthField1", AppSettings.getNicknameStatic())
                .addHeader("AuthField2", AppSettings.getTokenStatic())
                .url(URL)
                .post(requestBody)
                .build();

        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            // retry with the temporary pinned certificate
            try {
                // If the temporary certificate cannot be loaded, socketFactory keeps its previous
                // value, so the retry repeats the first configuration.
                javax.net.ssl.SSLContext ctx = CertpinningUtil.getPinnedSSLContext(null, checkSSLCertificateTemp(), true, false);
                socketFactory = ctx.getSocketFactory();
            } catch (Exception ex) {
                e.printStackTrace();
            }

            // A new client and request are built for the retry, and the same requestBody instance
            // is written a second time, so it must be able to produce its content twice.
            client = new OkHttpClient.Builder().sslSocketFactory(socketFactory).build();
            okhttp3.Request request1 = new okhttp3.Request.Builder()
                    .addHeader("AuthField1", AppSettings.getNicknameStatic())
                    .addHeader("AuthField2", AppSettings.getTokenStatic())
                    .url(URL)
                    .post(requestBody)
                    .build();
            try {
                // A failure here leaves response null, which is what the method then returns.
                response = client.newCall(request1).execute();
            } catch (IOException ex) {
                e.printStackTrace();
            }
        }

        return response;
    }

    /**
     * POST of aoParam as JSON over HttpsURLConnection, retried once on the temporary certificate
     * when sending the body fails. The reply is read without a status check: getInputStream throws
     * for 4xx and 5xx codes, and that error is rethrown as a RuntimeException without a retry.
     */
    public dtoHttpRequest HttpChatBot(JSONObject aoParam) {
        if (!AppSettings.hasInternet())
            throw new RuntimeException("No internet connection");

        dtoHttpRequest dto = new dtoHttpRequest();
        InputStream in = null;
        OutputStream out = null;
        HttpsURLConnection urlConnection = null;

        Long startTime = System.currentTimeMillis();

        SSLSocketFactory socketFactory = null;
        try {
            javax.net.ssl.SSLContext ctx = CertpinningUtil.getPinnedSSLContext(null, checkSSLCertificate(), true, false);
            socketFactory = ctx.getSocketFactory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String urlconn = "https://api.service.example/WebService" + msURLPage;
        try {
            URL url = new URL(urlconn);
            // Sets a process-wide system property that every later HttpURLConnection sees. The
            // upload methods set it to false, so whichever of these calls ran last decides the
            // value.
            System.setProperty("http.keepAlive", "true");

            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(socketFactory);

            urlConnection.setConnectTimeout(mnConnectionTimeOut);
            urlConnection.setReadTimeout(mnReadTimeOut);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            // setFollowRedirects is static, so this also sets redirect handling for every
            // HttpURLConnection created afterwards in the process.
            HttpsURLConnection.setFollowRedirects(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestProperty("AuthField1", AppSettings.getNicknameStatic());
            urlConnection.setRequestProperty("AuthField2", AppSettings.getTokenStatic());
            // The fixed length must equal the bytes written below. Both sides use getBytes() in
            // the platform default charset, UTF-8 on Android, so {"a":"é"} counts 10 bytes for 9
            // characters. The length must be set before getOutputStream, and a mismatch makes the
            // write or close throw.
            urlConnection.setFixedLengthStreamingMode(aoParam.toString().getBytes().length);
        } catch (Exception e) {
            // Setup failures are rethrown here without trying the temporary certificate. These
            // include a malformed URL and the IllegalArgumentException from setSSLSocketFactory
            // when the primary certificate failed to load and left socketFactory null.
            String err;
            if (e.getMessage() != null) {
                err = e.getMessage();
            } else {
                err = e.getClass().getName().toString();
            }
            throw new RuntimeException(err);
        }

        try {
            // getOutputStream opens the connection, so TCP, TLS and pin failures all surface in
            // this block and lead to the retry.
            out = urlConnection.getOutputStream();
            out.write(aoParam.toString().getBytes());
            out.flush();
            out.close();
        } catch (Exception e) {
            // retry with the temporary pinned certificate
            try {
                // The first connection is dropped before the retry, which opens a fresh connection
                // with the same body. If the retry throws, INVALID_TOKEN included, the catch below
                // replaces its message with the first attempt's.
                urlConnection.disconnect();
                javax.net.ssl.SSLContext ctx = CertpinningUtil.getPinnedSSLContext(null, checkSSLCertificateTemp(), true, false);
                return HttpChatBot(aoParam, ctx.getSocketFactory());
            } catch (Exception ex) {
                ex.printStackTrace();
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ex2) {
                    }
                }
                String err;
                if (e.getMessage() != null) {
                    err = e.getMessage();
                } else {
                    err = e.getClass().getName().toString();
                }
                throw new RuntimeException(err);
            }
        }

        try {
            in = new BufferedInputStream(urlConnection.getInputStream());
            // Reading the reply waits for the status first; a 4xx or 5xx makes getInputStream
            // throw before this line, and the error is rethrown without a retry.
            String result = convertStreamToString(in);
            in.close();

            // Checked before parsing, so an invalid-token body is reported as INVALID_TOKEN even
            // when the body is not valid JSON.
            if (result.indexOf(INVALID_TOKEN_MSG) > -1)
                throw new RuntimeException(INVALID_TOKEN);

            JSONObject json = new JSONObject(result);
            dto.SetJSONResult(json);
        } catch (Exception e) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
            // The connection is dropped on the failure path as well before the error is rethrown.
            urlConnection.disconnect();
            String err;
            if (e.getMessage() != null) {
                err = e.getMessage();
            } else {
                err = e.getClass().getName().toString();
            }
            throw new RuntimeException(err);
        }

        if (urlConnection != null) {
            urlConnection.disconnect();
        }

        long elapsedTime = System.currentTimeMillis() - startTime;
        elapsedTime = elapsedTime / 60;
        return dto;
    }

    /**
     * Retry form of HttpChatBot that takes its socket factory from the caller. It sends the same
     * request, but a failure while sending closes the stream, drops the connection and rethrows
     * instead of retrying.
     */
    public dtoHttpRequest HttpChatBot(JSONObject aoParam, SSLSocketFactory socketFactory) {
        if (!AppSettings.hasInternet())
            throw new RuntimeException("No internet connection");

        dtoHttpRequest dto = new dtoHttpRequest();
        InputStream in = null;
        OutputStream out = null;
        HttpsURLConnection urlConnection = null;

        Long startTime = System.currentTimeMillis();

        String urlconn = "https://api.service.example/WebService" + msURLPage;
        try {
            URL url = new URL(urlconn);
            // Same process-wide keep-alive setting as in the primary call.
            System.setProperty("http.keepAlive", "true");

            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(socketFactory);

            urlConnection.setConnectTimeout(mnConnectionTimeOut);
            urlConnection.setReadTimeout(mnReadTimeOut);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            HttpsURLConnection.setFollowRedirects(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestProperty("AuthField1", AppSettings.getNicknameStatic());
            urlConnection.setRequestProperty("AuthField2", AppSettings.getTokenStatic());
            urlConnection.setFixedLengthStreamingMode(aoParam.toString().getBytes().length);
        } catch (Exception e) {
            String err;
            if (e.getMessage() != null) {
                err = e.getMessage();
            } else {
                err = e.getClass().getName().toString();
            }
            throw new RuntimeException(err);
        }

        try {
            out = urlConnection.getOutputStream();
            out.write(aoParam.toString().getBytes());
            out.flush();
            out.close();
        } catch (Exception e) {
            // Any send failure ends here with no further attempt, including a pin mismatch with
            // the temporary certificate.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
            urlConnection.disconnect();
            String err;
            if (e.getMessage() != null) {
                err = e.getMessage();
            } else {
                err = e.getClass().getName().toString();
            }
            throw new RuntimeException(err);
        }

        try {
            in = new BufferedInputStream(urlConnection.getInputStream());
            String result = convertStreamToString(in);
            in.close();

            if (result.indexOf(INVALID_TOKEN_MSG) > -1)
                throw new RuntimeException(INVALID_TOKEN);

            JSONObject json = new JSONObject(result);
            dto.SetJSONResult(json);
        } catch (Exception e) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
            urlConnection.disconnect();
            String err;
            if (e.getMessage() != null) {
                err = e.getMessage();
            } else {
                err = e.getClass().getName().toString();
            }
            throw new RuntimeException(err);
        }

        if (urlConnection != null) {
            urlConnection.disconnect();
        }

        long elapsedTime = System.currentTimeMillis() - startTime;
        elapsedTime = elapsedTime / 60;
        return dto;
    }

    /**
     * POST of aoParam as JSON that asks for gzip and unwraps it when the server uses it. Otherwise
     * the flow matches HttpChatBot: a send failure retries once on the temporary certificate, and
     * reply failures are rethrown. Every normal return carries a JSON result, which
     * HttpPostGetCacheJson relies on when it caches the reply.
     */
    public dtoHttpRequest HttpPostGetJson(JSONObject aoParam) {
        if (!AppSettings.hasInternet())
            throw new RuntimeException("No internet connection");

        dtoHttpRequest dto = new dtoHttpRequest();
        InputStream in = null;
        OutputStream out = null;
        HttpsURLConnection urlConnection = null;

        Long startTime = System.currentTimeMillis();

        SSLSocketFactory socketFactory = null;
        try {
            javax.net.ssl.SSLContext ctx = CertpinningUtil.getPinnedSSLContext(null, checkSSLCertificate(), true, false);
            socketFactory = ctx.getSocketFactory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String urlConn = "https://api.service.example/WebService" + msURLPage;
        try {
            URL url = new URL(urlConn);
            System.setProperty("http.keepAlive", "true");

            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(socketFactory);

            urlConnection.setConnectTimeout(mnConnectionTimeOut);
            urlConnection.setReadTimeout(mnReadTimeOut);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            HttpsURLConnection.setFollowRedirects(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Because Accept-Encoding is set by hand, the reply is unwrapped below by checking
            // Content-Encoding rather than being left to the connection.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            urlConnection.setRequestProperty("AuthField1", AppSettings.getNicknameStatic());
            urlConnection.setRequestProperty("AuthField2", AppSettings.getTokenStatic());
            // Same rule as in HttpChatBot: the length is set before getOutputStream and must equal
            // the default-charset byte count written below.
            urlConnection.setFixedLengthStreamingMode(aoParam.toString().getBytes().length);
        } catch (Exception e) {
            String err;
            if (e.getMessage() != null) {
                err = e.getMessage();
            } else {
                err = e.getClass().getName().toString();
            }
            throw new RuntimeException(err);
        }

        try {
            out = urlConnection.getOutputStream();
            out.write(aoParam.toString().getBytes());
            out.flush();
            out.close();
        } catch (Exception e) {
            // retry with the temporary pinned certificate
            try {
                // If the temporary retry throws, INVALID_TOKEN included, the catch below replaces
                // its message with the first attempt's.
                urlConnection.disconnect();
                javax.net.ssl.SSLContext ctx = CertpinningUtil.getPinnedSSLContext(null, checkSSLCertificateTemp(), true, false);

                return HttpPostGetJson(aoParam, ctx.getSocketFactory());
            } catch (Exception ex) {
                ex.printStackTrace();
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ex2) {
                    }
                }
                String err;
                if (e.getMessage() != null) {
                    err = e.getMessage();
                } else {
                    err = e.getClass().getName().toString();
                }
                throw new RuntimeException(err);
            }
        }

        try {
            in = new BufferedInputStream(urlConnection.getInputStream());
            // Only a gzip Content-Encoding, matched without regard to case, wraps the stream. The
            // GZIPInputStream constructor reads the gzip header at once, so a body that is not
            // really gzip fails here and is rethrown.
            if ("gzip".equalsIgnoreCase(urlConnection.getContentEncoding()))
                in = new GZIPInputStream(in);
            String result = convertStreamToString(in);
            in.close();

            // Checked on the decompressed text, before parsing.
            if (result.indexOf(INVALID_TOKEN_MSG) > -1)
                throw new RuntimeException(INVALID_TOKEN);

            JSONObject json = new JSONObject(result);
            dto.SetJSONResult(json);
        } catch (Exception e) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
            urlConnection.disconnect();
            String err;
            if (e.getMessage() != null) {
                err = e.getMessage();
            } else {
                err = e.getClass().getName().toString();
            }
            throw new RuntimeException(err);
        }

        if (urlConnection != null) {
            urlConnection.disconnect();
        }

        long elapsedTime = System.currentTimeMillis() - startTime;
        elapsedTime = elapsedTime / 60;

        return dto;
    }

    /**
     * Retry form of HttpPostGetJson that uses the caller's socket factory. Every failure, whether
     * in setup, sending or reading, is rethrown as a RuntimeException without another attempt.
     */
    public dtoHttpRequest HttpPostGetJson(JSONObject aoParam, SSLSocketFactory socketFactory) {
        if (!AppSettings.hasInternet())
            throw new RuntimeException("No internet connection");

        dtoHttpRequest dto = new dtoHttpRequest();
        InputStream in = null;
        OutputStream out = null;
        HttpsURLConnection urlConnection = null;

        Long startTime = System.currentTimeMillis();

        String urlConn = "https://api.service.example/WebService" + msURLPage;
        try {
            URL url = new URL(urlConn);
            System.setProperty("http.keepAlive", "true");

            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(socketFactory);

            urlConnection.setConnectTimeout(mnConnectionTimeOut);
            urlConnection.setReadTimeout(mnReadTimeOut);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            HttpsURLConnection.setFollowRedirects(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            urlConnection.setRequestProperty("AuthField1", AppSettings.getNicknameStatic());
            urlConnection.setRequestProperty("AuthField2", AppSettings.getTokenStatic());
            urlConnection.setFixedLengthStreamingMode(aoParam.toString().getBytes().length);
        } catch (Exception e) {
            String err;
            if (e.getMessage() != null) {
                err = e.getMessage();
            } else {
                err = e.getClass().getName().toString();
            }
            throw new RuntimeException(err);
        }

        try {
            out = urlConnection.getOutputStream();
            out.write(aoParam.toString().getBytes());
            out.flush();
            out.close();
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex2) {
                }
            }
            urlConnection.disconnect();
            String err;
            if (e.getMessage() != null) {
                err = e.getMessage();
            } else {
                err = e.getClass().getName().toString();
            }
            throw new RuntimeException(err);
        }

        try {
            in = new BufferedInputStream(urlConnection.getInputStream());
            if ("gzip".equalsIgnoreCase(urlConnection.getContentEncoding()))
                in = new GZIPInputStream(in);
            String result = convertStreamToString(in);
            in.close();

            if (result.indexOf(INVALID_TOKEN_MSG) > -1)
                throw new RuntimeException(INVALID_TOKEN);

            JSONObject json = new JSONObject(result);
            dto.SetJSONResult(json);
        } catch (Exception e) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
            urlConnection.disconnect();
            String err;
            if (e.getMessage() != null) {
                err = e.getMessage();
            } else {
                err = e.getClass().getName().toString();
            }
            throw new RuntimeException(err);
        }

        if (urlConnection != null) {
            urlConnection.disconnect();
        }

        long elapsedTime = System.currentTimeMillis() - startTime;
        elapsedTime = elapsedTime / 60;

        return dto;
    }

    /**
     * Cache-first POST. It returns the cached JSON for msRequestType when that entry is at most
     * cacheExpiration seconds old; otherwise it posts through HttpPostGetJson and stores the new
     * result. SetRequestType must be called first, since it sets both the page and the cache key.
     */
    public dtoHttpRequest HttpPostGetCacheJson(JSONObject aoParam, long cacheExpiration) {
        dtoHttpRequest loDTO = new dtoHttpRequest();

        String lsData = GetCacheData(cacheExpiration);

        // An entry that is present but not valid JSON returns an empty DTO. The network is not
        // tried, and the entry stays in the cache.
        if (lsData.length() > 0) {
            try {
                JSONObject jRes = new JSONObject(lsData);
                loDTO.SetJSONResult(jRes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // HttpPostGetJson throws on failure instead of returning an empty DTO, so nothing is
            // stored when the request fails. With cacheExpiration 300, an entry stored 200 s ago
            // is returned, while one stored 301 s ago is fetched again and the new reply is passed
            // to AddCacheData.
            loDTO = HttpPostGetJson(aoParam);
            AddCacheData(loDTO.GetJSONResult().toString());
        }

        return loDTO;
    }

    /**
     * Returns the cached JSON for the current request type if it is at most 600400 seconds old. It
     * returns null when there is no entry, the entry is older or it fails to parse, and it makes
     * no network call.
     */
    public JSONObject GetJSONCacheData() {
        JSONObject loJObject = null;

        String lsData = GetCacheData(600400);

        if (lsData.length() > 0) {
            try {
                loJObject = new JSONObject(lsData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return loJObject;
    }

    /**
     * Reads the dalCache entry for msRequestType and returns its content only when its age in
     * whole seconds is at most cacheExpiration. Without a context, without an entry or when the
     * entry is too old, it returns "".
     */
    public String GetCacheData(long cacheExpiration) {
        String lsData = "";
        if (context == null)
            return lsData;

        dalCache cache = new dalCache(context);
        dtoDataCache dto = cache.GetCache(msRequestType);

        if (dto != null) {
            long diff;
            Date currDate = new Date();

            // The age is truncated to whole seconds, so an entry stored 59.9 s ago counts as 59. A
            // stored date later than now gives a negative age, which passes any non-negative
            // cacheExpiration.
            diff = TimeUnit.MILLISECONDS.toSeconds(currDate.getTime() - dto.getDate().getTime());
            // use the cached data only while it is not older than cacheExpiration seconds
            if (diff <= cacheExpiration) {
                lsData = dto.getContent();
            }
        }

        return lsData;
    }

    /**
     * Stores JSONData under msRequestType through dalCache, and silently does nothing without a
     * context.
     */
    public void AddCacheData(String JSONData) {
        if (context == null)
            return;

        dalCache cache = new dalCache(context);
        cache.AddCache(msRequestType, JSONData);
    }

    /**
     * Removes only the entry for the current request type; other request types keep their cached
     * data.
     */
    public void ClearCacheData() {
        if (context == null)
            return;

        dalCache cache = new dalCache(context);
        cache.RemoveCache(msRequestType);
    }

    /**
     * Uploads the file at fullPath as a raw octet-stream POST to msURLPage plus "/" and the
     * nickname. If opening the file, connecting or sending throws, the whole upload is repeated
     * through the temporary-certificate overload, and a true result from it is returned at once.
     * Otherwise the reply is read to its end and discarded. The result is true only when both
     * sending and reading succeed.
     */
    public boolean UploadFile(String fullPath) {
        // With the UPLOAD_PROFILE_PHOTO page and nickname "bob", the path ends in
        // profilephotoupload/username/bob, because that page already carries a username segment.
        String urlFinal = "https://api.service.example/WebService" + msURLPage + "/" + AppSettings.getNicknameStatic();

        boolean lbOK = true;
        boolean lbOK2 = false;

        SSLSocketFactory socketFactory = null;
        try {
            javax.net.ssl.SSLContext ctx = CertpinningUtil.getPinnedSSLContext(null, checkSSLCertificate(), true, false);
            socketFactory = ctx.getSocketFactory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        HttpsURLConnection conn = null;

        DataOutputStream outStream = null;
        DataInputStream inputStream = null;
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(new File(fullPath));
            URL url = new URL(urlFinal);
            // Turns keep-alive off process-wide, replacing the true set by the JSON POST methods
            // until one of them runs again.
            System.setProperty("http.keepAlive", "false");
            // A null factory from a failed primary load makes setSSLSocketFactory throw just after
            // this, which leads straight to the temporary-certificate retry.
            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(socketFactory);
            // 4 * 60 * 1000 = 240000 ms, a four-minute connect timeout. No read timeout is set, so
            // waiting for the reply has no limit of its own.
            conn.setConnectTimeout(4 * 60 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // Neither fixed-length nor chunked streaming is enabled, so HttpURLConnection buffers
            // the entire file in memory before the request is sent.
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("AuthField1", AppSettings.getNicknameStatic());
            conn.setRequestProperty("AuthField2", AppSettings.getTokenStatic());

            outStream = new DataOutputStream(conn.getOutputStream());

            int bufferSize = 1024;

            byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;

            // Reads 1024 bytes at a time. read returns -1 at end of file, which ends the loop, and
            // an empty file sends an empty body.
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                outStream.write(buffer, 0, bytesRead);
                outStream.flush();
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            outStream.flush();
            outStream.close();

            fileInputStream.close();
        } catch (Exception e) {
            // Error in connection or URL: retry with the temporary pinned certificate
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception ex) {
                }
            }
            try {
                javax.net.ssl.SSLContext ctx = CertpinningUtil.getPinnedSSLContext(null, checkSSLCertificateTemp(), true, false);
                // The retry opens the file again and runs a complete upload with the temporary
                // certificate, reply read included.
                lbOK2 = UploadFile(fullPath, ctx.getSocketFactory());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Only a successful retry returns early. A failed retry falls through, so the first
            // error is logged and the reply read below is still attempted on the first connection.
            if (lbOK2)
                return lbOK2;

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ex) {
                }
            }
            VibeLog.e(PAGENAME, e);
            lbOK = false;
        }

        // Read the server response
        try {
            // Reached even after a send failure; if conn was never created, the
            // NullPointerException is caught below and the result is false. A 4xx or 5xx status
            // makes getInputStream throw, which also gives false.
            inputStream = new DataInputStream(conn.getInputStream());

            String str = "";
            // Each line is read and thrown away, draining the reply before the disconnect.
            while ((str = inputStream.readLine()) != null) {
            }
            inputStream.close();

        } catch (Exception e) {
            VibeLog.e(PAGENAME, e);
            lbOK = false;
        }

        if (conn != null) {
            conn.disconnect();
        }

        return lbOK;
    }

    /**
     * Single-attempt upload with the caller's socket factory. It sends the same request as
     * UploadFile(String), and failures are logged and returned as false instead of retried.
     */
    public boolean UploadFile(String fullPath, SSLSocketFactory socketFactory) {
        String urlFinal = "https://api.service.example/WebService" + msURLPage + "/" + AppSettings.getNicknameStatic();

        boolean lbOK = true;

        HttpsURLConnection conn = null;

        DataOutputStream outStream = null;
        DataInputStream inputStream = null;
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(new File(fullPath));
            URL url = new URL(urlFinal);
            System.setProperty("http.keepAlive", "false");
            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(socketFactory);
            conn.setConnectTimeout(4 * 60 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("AuthField1", AppSettings.getNicknameStatic());
            conn.setRequestProperty("AuthField2", AppSettings.getTokenStatic());

            outStream = new DataOutputStream(conn.getOutputStream());

            int bufferSize = 1024;

            byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;

            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                outStream.write(buffer, 0, bytesRead);
                outStream.flush();
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            outStream.flush();
            outStream.close();

            fileInputStream.close();
        } catch (Exception e) {
            // Error in connection or URL
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception ex) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ex) {
                }
            }
            VibeLog.e(PAGENAME, e);
            lbOK = false;
        }

        // Read the server response
        try {
            inputStream = new DataInputStream(conn.getInputStream());

            String str = "";
            while ((str = inputStream.readLine()) != null) {
            }
            inputStream.close();

        } catch (Exception e) {
            VibeLog.e(PAGENAME, e);
            lbOK = false;
        }

        if (conn != null) {
            conn.disconnect();
        }

        return lbOK;
    }

    /**
     * Uploads the file to msURLPage plus "/" and lsData as a raw octet-stream POST, with a 10 s
     * connect timeout and 4096-byte reads. The first reply line must be JSON. A Status of "false"
     * in any case, a missing Status key or unreadable JSON gives false and sets msErrorMessage. If
     * sending fails, the upload is retried once with the temporary certificate.
     */
    public boolean UploadFile(String fullPath, String lsData) {
        // lsData is appended as written, with no encoding, so it must already be valid in a URL
        // path.
        String urlFinal = "https://api.service.example/WebService" + msURLPage + "/" + lsData;
        boolean lbOK = true;
        boolean lbOK2 = false;

        SSLSocketFactory socketFactory = null;
        try {
            javax.net.ssl.SSLContext ctx = CertpinningUtil.getPinnedSSLContext(null, checkSSLCertificate(), true, false);
            socketFactory = ctx.getSocketFactory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        HttpsURLConnection conn = null;
        DataOutputStream outStream = null;
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(new File(fullPath));
            URL url = new URL(urlFinal);
            System.setProperty("http.keepAlive", "false");
            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(socketFactory);
            // 10000 ms connect timeout, far shorter than the four minutes of the nickname variant;
            // there is still no read timeout.
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("AuthField1", AppSettings.getNicknameStatic());
            conn.setRequestProperty("AuthField2", AppSettings.getTokenStatic());

            outStream = new DataOutputStream(conn.getOutputStream());

            int bufferSize = 4096;
            byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;

            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            // Unlike UploadFile(String), the output is not flushed per chunk; the connection
            // buffers the whole body either way.
            while (bytesRead > 0) {
                outStream.write(buffer, 0, bytesRead);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            outStream.flush();
            outStream.close();
            fileInputStream.close();

        } catch (Exception e) {
            // Error in connection or URL: retry with the temporary pinned certificate
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception ex) {
                }
            }
            try {
                javax.net.ssl.SSLContext ctx = CertpinningUtil.getPinnedSSLContext(null, checkSSLCertificateTemp(), true, false);
                lbOK2 = UploadFile(fullPath, lsData, ctx.getSocketFactory());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // As in UploadFile(String), only a successful retry returns early; otherwise the first
            // error is logged and the reply read below still runs.
            if (lbOK2)
                return lbOK2;

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ex) {
                }
            }
            VibeLog.e(PAGENAME, e);
            // Callers read this text through GetErrorMessage after a false result.
            msErrorMessage = "Error Uploading";
            lbOK = false;
        }

        // Read the server response
        try {
            DataInputStream inputStream = new DataInputStream(conn.getInputStream());

            // Only the first line is parsed. {"Status":"False"} fails through the case-insensitive
            // compare, while {"Status":"true"} or an empty reply leaves lbOK unchanged.
            String str = inputStream.readLine();

            if (str != null) {
                JSONObject json = new JSONObject(str);
                if (json.getString("Status").equalsIgnoreCase("false")) {
                    msErrorMessage = "Error Uploading";
                    VibeLog.e(PAGENAME, msErrorMessage);
                    lbOK = false;
                }
            }

            inputStream.close();

        } catch (Exception e) {
            // After a reply failure GetErrorMessage reports "Error Uploading", the last value
            // assigned in this block.
            msErrorMessage = e.getMessage();
            VibeLog.e(PAGENAME, e);
            msErrorMessage = "Error Uploading";
            lbOK = false;
        }

        if (conn != null) {
            conn.disconnect();
        }

        return lbOK;
    }

    /**
     * Single-attempt form of UploadFile(String, String) using the caller's socket factory. It
     * applies the same Status check and error message but does not retry.
     */
    public boolean UploadFile(String fullPath, String lsData, SSLSocketFactory socketFactory) {
        String urlFinal = "https://api.service.example/WebService" + msURLPage + "/" + lsData;
        boolean lbOK = true;
        HttpsURLConnection conn = null;
        DataOutputStream outStream = null;
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(new File(fullPath));
            URL url = new URL(urlFinal);
            System.setProperty("http.keepAlive", "false");
            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(socketFactory);
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("AuthField1", AppSettings.getNicknameStatic());
            conn.setRequestProperty("AuthField2", AppSettings.getTokenStatic());

            outStream = new DataOutputStream(conn.getOutputStream());

            int bufferSize = 4096;
            byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;

            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                outStream.write(buffer, 0, bytesRead);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            outStream.flush();
            outStream.close();
            fileInputStream.close();

        } catch (Exception e) {
            // Error in connection or URL
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception ex) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ex) {
                }
            }
            VibeLog.e(PAGENAME, e);
            msErrorMessage = "Error Uploading";
            lbOK = false;
        }

        // Read the server response
        try {
            DataInputStream inputStream = new DataInputStream(conn.getInputStream());

            String str = inputStream.readLine();

            if (str != null) {
                JSONObject json = new JSONObject(str);
                if (json.getString("Status").equalsIgnoreCase("false")) {
                    msErrorMessage = "Error Uploading";
                    VibeLog.e(PAGENAME, msErrorMessage);
                    lbOK = false;
                }
            }

            inputStream.close();

        } catch (Exception e) {
            msErrorMessage = e.getMessage();
            VibeLog.e(PAGENAME, e);
            msErrorMessage = "Error Uploading";
            lbOK = false;
        }

        if (conn != null) {
            conn.disconnect();
        }

        return lbOK;
    }

    /**
     * Reads the stream as text in the platform default charset and adds "\n" after every line, so
     * "a\r\nb" becomes "a\nb\n". It closes the stream before returning. An IOException mid-read is
     * printed, and the text read so far is returned.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Looks up a string resource through the context, so it throws NullPointerException when the
     * instance was built with a null context.
     */
    public String GetString(int resId) {
        return context.getResources().getString(resId);
    }

    public int GetConnectionTimeOut() {
        return mnConnectionTimeOut;
    }

    /**
     * Affects only clients and connections built after this call. The Apache clients also use it
     * as their socket timeout, while the upload methods and the OkHttp call ignore it.
     */
    public void SetConnectionTimeOut(int anConnectionTimeOut) {
        mnConnectionTimeOut = anConnectionTimeOut;
    }

    /**
     * The value is appended directly to the service base, so it needs a leading slash. A direct
     * call after SetRequestType changes the page without changing the cache key.
     */
    public void setURLPage(String asURLPage) {
        msURLPage = asURLPage;
    }

    public String GetURLPage() {
        return msURLPage;
    }

    /**
     * Only the lsData upload variants set this text.
     */
    public String GetErrorMessage() {
        return msErrorMessage;
    }

    /**
     * Sets the cache key to the constant's name and, through the switch, the URL page. A constant
     * with no case below reaches default, which changes the cache key but keeps whatever page was
     * set before.
     */
    public void SetRequestType(WebRequestType anRequestType) {
        msRequestType = anRequestType.name();

        switch (anRequestType) {
            case VERIFY_AGE:
                setURLPage("/VibeSvc.svc/anonymoususer");
                break;
            case SIGN_UP:
                setURLPage("/VibeSvc.svc/newregistration");
                break;
            case SOCIAL_SIGN_UP:
                setURLPage("/VibeSvc.svc/registersocialuser");
                break;
            case LOGIN:
                setURLPage("/VibeSvc.svc/registereduserlogin");
                break;
            case FACEBOOKLOGIN:
                setURLPage("/VibeSvc.svc/socialuserlogin");
                break;
            case RESET_PASSWORD:
                setURLPage("/VibeSvc.svc/passwordreset");
                break;
            case UPDATE_PROFILE:
                setURLPage("/VibeSvc.svc/userprofile");
                break;
            case UPDATE_EMAIL:
                setURLPage("/VibeSvc.svc/updateemail");
                break;
            case UPDATE_DATA1:
                setURLPage("/VibeSvc.svc/updatepassword");
                break;
            case UPDATE_CODE:
                setURLPage("/VibeSvc.svc/updaterequestcode");
                break;
            case GET_PROFILE:
                setURLPage("/VibeSvc.svc/getuserprofile");
                break;
            case PREPARE_UPLOAD:
                setURLPage("/VibeSvc.svc/preparenewupload");
                break;
            case PREPARE_RESUME:
                setURLPage("/VibeSvc.svc/prepareresumeupload");
                break;
            // ADD_CONTACT and NEW_CONTACT_REQUEST post to the same page but keep separate cache
            // keys.
            case ADD_CONTACT:
                setURLPage("/VibeSvc.svc/newcontactrequest");
                break;
            case GET_CONTACT_REQUEST_LIST:
                setURLPage("/VibeSvc.svc/getcontactrequestlist");
                break;
            case GET_ROSTER_LIST:
                setURLPage("/VibeSvc.svc/getrosterlist");
                break;
            case GET_CONTACT_REQUEST:
                setURLPage("/VibeSvc.svc/getcontactinfo");
                break;
            case PROCESS_CONTACT_REQUEST:
                setURLPage("/VibeSvc.svc/processcontactrequest");
                break;
            case PROCESS_CONTACT:
                setURLPage("/VibeSvc.svc/processcontact");
                break;
            case GET_PARTNER_INFO:
                setURLPage("/VibeSvc.svc/getpartnerinfo");
                break;
            case NEW_CONTACT_REQUEST:
                setURLPage("/VibeSvc.svc/newcontactrequest");
                break;
            case PREPARE_PROFILE_PHOTO:
                setURLPage("/VibeSvc.svc/prepareprofilephotoupload");
                break;
            case UPLOAD_PROFILE_PHOTO:
                // Ends in a fixed username segment, after which UploadFile(String) appends the
                // real nickname.
                setURLPage("/VibeSvc.svc/profilephotoupload/username");
                break;
            case GET_TOP_FEATURED:
                setURLPage("/VibeSvc.svc/getfeaturedpaidfreepackagelist");
                break;
            case GET_FEATURED_LIST:
                setURLPage("/VibeSvc.svc/getfeaturedpackagelist");
                break;
            case GET_CATEGORY_LIST:
                setURLPage("/VibeSvc.svc/categorylist");
                break;
            case GET_EASETUNES_DETAILS:
                setURLPage("/VibeSvc.svc/packageitem");
                break;
            case UPLOAD_PROFILE_PHOTO_FILE:
                setURLPage("/VibeSvc.svc/profilephotoupload");
                break;
            case PREPARE_PHOTO_CHAT:
                setURLPage("/VibeSvc.svc/preparesharedphotoupload");
                break;
            case UPLOAD_PHOTO_CHAT:
                setURLPage("/VibeSvc.svc/sharedphotoupload");
                break;
            case DOWNLOAD_PHOTO_CHAT:
                setURLPage("/VibeSvc.svc/downloadsharedphoto");
                break;
            case GETNEWSLIST:
                setURLPage("/VibeSvc.svc/getsysnotificationlist");
                break;
            case GET_NOTIFIED:
                setURLPage("/VibeSvc.svc/signupgetnotified");
                break;
            case GET_NEWS_COUNT:
                setURLPage("/VibeSvc.svc/getnewsysnotificationcount");
                break;
            case GET_MASSAGER_IMAGE:
                // From here on the service segment is written in lower case. Pages are sent
                // exactly as written, with no case normalisation.
                setURLPage("/vibesvc.svc/getmassagerpics");
                break;
            case RENEW_TOKEN:
                setURLPage("/vibesvc.svc/renewusertoken");
                break;
            case APP_PREORDER:
                setURLPage("/vibesvc.svc/fromapppreorder");
                break;
            case PING_SERVER:
                setURLPage("/vibesvc.svc/pingfromapp");
                break;
            case INVITE_PARTNER:
                setURLPage("/vibesvc.svc/emailinvitepartner");
                break;
            case GET_MARKET_ITEM:
                setURLPage("/vibesvc.svc/getfantasystoreitem");
                break;
            case GET_MARKET_ITEMS:
                setURLPage("/vibesvc.svc/getfantasystoreitems");
                break;
            case PURCHASE_FANTASY:
                setURLPage("/vibesvc.svc/purchasestoreitem");
                break;
            case DOWNLOAD_FANTASY:
                setURLPage("/vibesvc.svc/downloadstorepackage");
                break;
            case GET_DOWNLOADED_FANTASY:
                setURLPage("/vibesvc.svc/getpurchaseditems");
                break;
            case GET_CONTACT_LIST:
                setURLPage("/vibesvc.svc/getbatchcontactinfo");
                break;
            case NEW_MULTIPLE_CONTACT_REQUEST:
                setURLPage("/vibesvc.svc/newmultiplecontactrequest");
                break;
            case PROCESS_MULTIPLE_CONTACT_REQUEST:
                setURLPage("/vibesvc.svc/processmultiplecontactrequest");
                break;
            case SEND_DIAGNOSTIC:
                setURLPage("/vibesvc.svc/adddiagnosticdata");
                break;
            case FLAG_MARKET_FANTASY:
                setURLPage("/vibesvc.svc/flagStoreItem");
                break;
            case LOVE_FANTASY_ITEM:
                setURLPage("/vibesvc.svc/loveFantasyItem");
                break;
            case UPLOAD_VOICE_MESSAGE:
                setURLPage("/vibesvc.svc/sharedaudioupload");
                break;
            case DOWNLOAD_VOICE_MESSAGE:
                setURLPage("/vibesvc.svc/downloadsharedaudio");
                break;
            case VERIFY_CREDIT:
                setURLPage("/vibesvc.svc/googleVerifyPurchaseToken");
                break;
            case SEND_SUPPORT_REQUEST:
                setURLPage("/vibesvc.svc/helprequest");
                break;
            case GENERATE_REFERRAL_CODE:
                setURLPage("/vibesvc.svc/generatereferralcode");
                break;
            case ADD_INVITATION:
                setURLPage("/vibesvc.svc/addinvitation");
                break;
            case ACCEPT_INVITATION:
                setURLPage("/vibesvc.svc/acceptinvitation");
                break;
            case PROCESS_INVITATION:
                setURLPage("/vibesvc.svc/processinvitation");
                break;
            case NEW_CALL_LOG:
                setURLPage("/vibesvc.svc/newcalllog");
                break;
            case AVAILABLE_CALL_TIME:
                setURLPage("/vibesvc.svc/getavailablecalltime");
                break;
            case UPDATE_AVAILABLE_CALL_TIME:
                setURLPage("/vibesvc.svc/updateavailablecalltime");
                break;
            case CHATBOT:
                setURLPage("/VibeSvc.svc/chatbot");
                break;
            case GETCHATBOTLIST:
                setURLPage("/VibeSvc.svc/getchatbotlist");
                break;
            case CHATBOT_PENDING_RESPONSE:
                setURLPage("/VibeSvc.svc/getpendingresponse");
                break;
            case CLAIM_PROMO:
                setURLPage("/VibeSvc.svc/claimpromo");
                break;
            case LOG_APP_ERROR:
                setURLPage("/VibeSvc.svc/logapperror");
                break;
            case GETACCOUNTINFO:
                // The operation name is upper case and, like every page, is sent as written.
                setURLPage("/VibeSvc.svc/GETUSERACCOUNTINFO");
                break;
            default:
                break;
        }
    }

    /**
     * No connection or client is kept in this class's fields between calls, so there is nothing
     * here to release.
     */
    public void Close() {

    }

    public String GetPhotoServer() {
        return msPhotoServer;
    }
}
