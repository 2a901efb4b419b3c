package com.elretro.ap7.data.network;

/**
 * Holds the one MarketApi of the app, made from ApiClient's Retrofit on first use.
 */
public class ApiService {

    private static ApiService instance;

    private final MarketApi marketApi;

    private ApiService() {
        marketApi = new ApiClient().getRetrofit().create(MarketApi.class);
    }

    public static synchronized ApiService getInstance() {
        if (instance == null) {
            instance = new ApiService();
        }
        return instance;
    }

    public MarketApi getMarketApi() {
        return marketApi;
    }
}
