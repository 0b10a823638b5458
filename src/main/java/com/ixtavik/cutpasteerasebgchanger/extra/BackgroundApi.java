/*
 * A single GET whose body arrives as a raw String, which needs a String converter such as
 * ApiClient's and leaves parsing to the caller.
 */
package com.ixtavik.cutpasteerasebgchanger.extra;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface BackgroundApi {
    /**
     * Lists the backgrounds of one category; the answer is {"data":["<url>", ...]}.
     */
    @GET("background")
    Call<String> getBg(@Query("action") String action, @Query("folder") String folder);
}
