/*
 * Exposes the courier endpoints through one Retrofit interface that is rebuilt only when the base
 * URL changes. getNewOrder and uploadCourierLocation hand back calls that have not started, and
 * the caller reads their envelope. getAppConfigInfo runs its own call and turns the envelope into
 * an AppConfigModel or an HNError. The cached interface and its URL are static, so every instance
 * shares them, and the synchronized api() guards them.
 */
package cn.calsaza.hncourierlibrary.nativeui.server;

import android.os.Handler;
import android.os.Looper;

import cn.calsaza.hncourierlibrary.business.API;
import cn.calsaza.hncourierlibrary.business.model.AppConfigModel;
import cn.calsaza.hncourierlibrary.nativeui.common.callback.HNCallback;
import cn.calsaza.hncourierlibrary.nativeui.common.error.HNError;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Calls to the courier server. Every answer is {"state":100,"info":...} on success and
 * {"state":other,"msg":...} otherwise.
 */
public class HNClientFactory {

    /**
     * The state value that marks a successful answer in the envelope.
     */
    private static final int STATE_OK = 100;

    /**
     * Each endpoint returns a raw JsonObject so that the state can be checked before info is
     * converted to a model.
     */
    private interface CourierApi {
        @GET("api/app/config")
        Call<JsonObject> getAppConfigInfo();

        @GET("api/courier/newOrder")
        Call<JsonObject> getNewOrder(@Query("userId") int userId);

        @FormUrlEncoded
        @POST("api/courier/location")
        Call<JsonObject> uploadCourierLocation(@Field("passport") String passport,
                                               @Field("longitude") double lng,
                                               @Field("latitude") double lat,
                                               @Field("rotation") float rotation);
    }

    /**
     * Records the base URL that api was built for. Both fields are read and written only inside
     * the synchronized api().
     */
    private static String apiBaseUrl;
    private static CourierApi api;

    // Built again only when the base URL changes, as API.HTTP does once the config is read; the
    // location upload calls this many times a second.
    private static synchronized CourierApi api() {
        String baseUrl = API.baseUrl();
        // The first call builds the interface, and so does any later call whose base URL differs
        // from the recorded one. Retrofit requires the base URL to end in "/" and throws
        // IllegalArgumentException otherwise.
        if (api == null || !baseUrl.equals(apiBaseUrl)) {
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(CourierApi.class);
            apiBaseUrl = baseUrl;
        }
        return api;
    }

    /**
     * Returns the call without running it; the caller enqueues or executes it.
     */
    public Call<JsonObject> getNewOrder(int userId) {
        return api().getNewOrder(userId);
    }

    public Call<JsonObject> uploadCourierLocation(String passport, double lng, double lat, float rotation) {
        return api().uploadCourierLocation(passport, lng, lat, rotation);
    }

    /** Reads the app config; the callback runs on the main thread. */
    public void getAppConfigInfo(HNCallback<AppConfigModel, HNError> cb) {
        // Each outcome is posted through this handler, so cb always runs on the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        api().getAppConfigInfo().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The body is null for a non-2xx status, and then the HTTP code and reason phrase
                // become the error, for example 404 with "Not Found".
                JsonObject body = response.body();
                HNError error;
                // A missing or non-numeric state, or an info that Gson cannot map, throws inside
                // this try and ends as code -1 with the raw body as the message.
                try {
                    if (body == null) {
                        error = new HNError(response.code(), response.message());
                    } else if (body.get("state").getAsInt() == STATE_OK) {
                        // A missing info throws here and counts as a bad answer.
                        AppConfigModel model = Objects.requireNonNull(
                                new Gson().fromJson(body.get("info"), AppConfigModel.class));
                        main.post(() -> cb.onSuccess(model));
                        // Returning here skips the onFail post below, so only one of the two
                        // callbacks fires.
                        return;
                    } else {
                        // For example, {"state":201,"msg":"x"} becomes HNError(201, "x"), and a
                        // missing or null msg becomes "".
                        error = new HNError(body.get("state").getAsInt(), text(body.get("msg")));
                    }
                } catch (RuntimeException e) {
                    error = new HNError(-1, "bad answer: " + body);
                }
                // The lambda needs an effectively final variable, and error is assigned on several
                // paths, so it is copied here first.
                HNError fail = error;
                main.post(() -> cb.onFail(fail));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // passing null on.
                main.post(() -> cb.onFail(new HNError(-1, String.valueOf(t.getMessage()))));
            }
        });
    }

    private static String text(JsonElement e) {
        // An absent member or JSON null gives "". An object or array makes getAsString throw,
        // which the caller's try catches.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
