package com.norrelia.mytrails.gcm;

import android.content.Context;

import com.norrelia.mytrails.MyTrailsApp;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the GCM registration client. Google's messaging service is a host no machine here
 * has, so the registration is a plain form POST (app, sender) to registerUrl through the app's
 * OkHttp client, and the ID it answers ("token=<id>") is returned.
 */
public class GcmRegistrar {
	public static String registerUrl = "https://gcm-registrar.example/register3";

	private final Context context;

	private GcmRegistrar(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GcmRegistrar getInstance(Context context) {
		return new GcmRegistrar(context);
	}

	public String register(String senderId) throws IOException {
		FormBody body = new FormBody.Builder()
				.add("app", context.getPackageName())
				.add("sender", senderId)
				.build();
		Request request = new Request.Builder().url(registerUrl).post(body).build();
		try (Response response = MyTrailsApp.getBaseHttpClient().newCall(request).execute()) {
			String answer = response.body().string().trim();
			if (!response.isSuccessful() || !answer.startsWith("token="))
				throw new IOException("Registration failed: " + response.code() + " " + answer);
			return answer.substring("token=".length());
		}
	}
}
