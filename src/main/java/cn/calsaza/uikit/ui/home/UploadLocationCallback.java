/*
 * Logs the server's JSON reply to the location upload started after login. Failures are dropped
 * without logging or retry.
 */
package cn.calsaza.uikit.ui.home;

import cn.calsaza.hncourierlibrary.function.util.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UploadLocationCallback implements Callback<JsonObject> {
    private final LoadActivity activity;

    UploadLocationCallback(LoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        Logger.i( " loginFinish uploadCourierLocation:" + new Gson().toJson(response.body()));
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
    }
}
