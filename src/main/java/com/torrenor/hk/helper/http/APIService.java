package com.torrenor.hk.helper.http;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.torrenor.hk.helper.http.MtelAPIService.MtelAPICallback;
import com.torrenor.hk.helper.utils.NetworkUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class APIService {

	public interface APICallback {
		void onStart();
		void onNetworkError();
		void onErrorReturned(int errorCode, String errorMessage);
		void onSuccess(String rawResponseString, Object responseObject, String dataJson);
	}

	private static final Gson GSON = new Gson();

	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The bean read from json, or the given bean when json is empty or unreadable. */
	@SuppressWarnings("unchecked")
	public static <T> T JsonToJavaBean(String json, T bean) {
		try {
			T read = (T) GSON.fromJson(json, bean.getClass());
			return read == null ? bean : read;
		} catch (RuntimeException e) {
			return bean;
		}
	}

	/** Adds the elements of the JSON array to list and returns it; list stays as it is when json is no array. */
	public static <T> List<T> JsonToJavaBeanList(String json, List<T> list, Class<T> clazz) {
		try {
			List<T> read = GSON.fromJson(json, list(clazz));
			if (read != null)
				list.addAll(read);
		} catch (RuntimeException e) {
			// not a JSON array: the list stays as it is
		}
		return list;
	}

	static Type list(Class<?> clazz) {
		return TypeToken.getParameterized(ArrayList.class, clazz).getType();
	}

	private static String text(JsonElement e) {
		return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/**
	 * The request and response work of both services: onStart at once, then posts the names and values
	 * (and "Token" when given) as a JSON object to url, and reads the envelope
	 * {"Code","Message","ServerTime","Data"} into exactly one outcome for cb (FW) or mtelCb (Mtel).
	 * Data is mapped into type: a String type gets the data text, a list type never gets null.
	 */
	static void post(Object host, final String url, final Type type, final APICallback cb, final MtelAPICallback mtelCb,
			String token, Object... namesAndValues) {
		if (cb != null)
			cb.onStart();
		else
			mtelCb.onStart();
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Object value = namesAndValues[i + 1];
			if (value instanceof Bitmap) {
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				((Bitmap) value).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
				value = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
			}
			body.put((String) namesAndValues[i], value);
		}
		if (token != null)
			body.put("Token", token);
		final String json = GSON.toJson(body);

		NetworkUtils.doPostJson(host instanceof Fragment ? (Fragment) host : null, url, new JSONObject() {
			@Override
			public String toString() {
				return json;
			}
		}, new NetworkUtils.NetworkCallback() {
			@Override
			public void onNetworkError() {
				if (cb != null)
					cb.onNetworkError();
				else
					mtelCb.onNetworkError();
			}

			@Override
			public void onResponse(String output) {
				if (output.trim().isEmpty()) {
					onNetworkError();
					return;
				}
				int code = -1;
				String message = "The server's answer could not be read. Please try again later.";
				String serverTime = null, dataJson = null;
				Object result = null;
				try {
					JsonObject envelope = JsonParser.parseString(output).getAsJsonObject();
					serverTime = text(envelope.get("ServerTime"));
					int returnedCode = envelope.get("Code").getAsInt();
					String returnedMessage = text(envelope.get("Message"));
					if (returnedCode == 0) {
						JsonElement data = envelope.has("Data") ? envelope.get("Data") : JsonNull.INSTANCE;
						dataJson = text(data);
						result = type == String.class ? dataJson : GSON.fromJson(data, type);
						if (result == null && type instanceof ParameterizedType)
							result = new ArrayList<Object>();
					}
					code = returnedCode;
					message = returnedMessage;
				} catch (RuntimeException e) {
					Log.w("APIService", url, e);
				}
				if (cb == null) {
					if (code == 0)
						mtelCb.onSuccess(output, result, dataJson, serverTime);
					else
						mtelCb.onErrorReturned(code, message, serverTime);
				} else if (code == 0)
					cb.onSuccess(output, result, dataJson);
				else
					cb.onErrorReturned(code, message);
			}
		});
	}
}
