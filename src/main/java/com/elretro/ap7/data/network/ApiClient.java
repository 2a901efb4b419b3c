/*
 * Builds the Retrofit client for the market web service, using RxJava2 call adapters and Gson
 * conversion. The OkHttp client underneath adds TokenInterceptor to each request and checks server
 * certificates through a SecureTrustManager built from the one pinned certificate in CONST. Each
 * getRetrofit call builds a new OkHttp client, SSLContext and decoded certificate list. The two
 * static helpers can be called without an ApiClient instance.
 */
package com.elretro.ap7.data.network;

import android.util.Log;

import com.elretro.ap7.CONST;
import com.elretro.ap7.service.SecureTrustManager;
import com.elretro.ap7.util.CertpinningUtil;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Retrofit resolves endpoint paths against this base, and it requires the base to end with
     * "/".
     */
    private static final String BASE_URL = "https://secure.service.example/WebService/vibesvc.svc/";

    public Retrofit getRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(getOkHttpClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private OkHttpClient getOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cache(null)
                .addInterceptor(new TokenInterceptor());
        try {
                builder.sslSocketFactory(getPinnedSSLContext().getSocketFactory(), new SecureTrustManager(getCertificates(), true, false));
        } catch (Exception e) {
            Log.i("myEVent","ex");
            // Any setup failure becomes an unchecked exception, so getRetrofit throws instead of
            // returning a client without the pinned trust manager.
            throw new IllegalStateException("Could not set up pinned TLS for the market service", e);
        }
        return builder.build();
    }

    public static SSLContext getPinnedSSLContext() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new SecureTrustManager(getCertificates(), true, false) }, null);
        return context;
    }

    public static List<X509Certificate> getCertificates() {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        certificates.add(CertpinningUtil.convertToX509Certificate(CONST.PINNED_CERTIFICATE));
        return certificates;
    }
}
