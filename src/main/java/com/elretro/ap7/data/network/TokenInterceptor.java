package com.elretro.ap7.data.network;

import com.elretro.ap7.AppSettings;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the backend's auth headers to every market request, as WebService does on its own
 * connections: AuthField1 the nickname, AuthField2 the token.
 */
public class TokenInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("AuthField1", AppSettings.getNicknameStatic())
                .header("AuthField2", AppSettings.getTokenStatic())
                .build();
        return chain.proceed(request);
    }
}
