/*
 * Gives the app's code one place to call its backend services: one Retrofit interface per
 * endpoint, OkHttp clients with interceptors, an OAuth client-credentials token manager, a saved
 * back-off rate limiter, and the Gson models sent and received. A caller gets a service proxy from
 * getApi, builds a Call and passes it to performRequest or performCallback. performSyncRequest
 * checks the RateLimiter, runs the call, wraps the result in ApiResponse, updates the back-off and
 * retries once after a 401. For endpoints that need a token, TokenInterceptor asks TokenManager,
 * which loads a stored token or fetches one through the OAUTH endpoint on the same
 * performSyncRequest path. The models further down turn server JSON for geofences, time segments
 * and tag definitions into trigger, range and tag objects.
 */
package com.weldator.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * One instance owns a token manager, a rate limiter and a cache of service proxies, one per
 * endpoint. Endpoint base URLs and the dev flag are static enum or class state, so all instances
 * share them.
 */
class ApiClient {

	/**
	 * Receives the ApiResponse from performRequest, which builds one on every path, blocked or
	 * failed calls included.
	 */
	interface ResponseCallback<T> {
		void onResponse(ApiResponse<T> response);
	}

	/**
	 * Result wrapper. status is always set; body is filled only for 2xx and errorBody only for 4xx
	 * and 5xx, so a 1xx, 3xx or missing response leaves both null. A null Response, used for
	 * blocked, failed or unauthorized calls, gives NULL_RESPONSE with code 0.
	 */
	static class ApiResponse<T> {
		StatusInfo status;
		T body;
		String errorBody;

		private ApiResponse(Response<T> response) {
			status = new StatusInfo(response);
			// Acts on the status class: a 404 is CLIENT_ERROR, so its error body is read and
			// logged as a warning; a 503 is SERVER_ERROR, whose body is read but not logged here.
			switch (status.statusCode) {

				case SUCCESS:
					body = response.body();
					break;
				case CLIENT_ERROR:
					errorBody = readErrorBody(response);
					Logger.warning("API", "unsuccessful response; " + status.code + "; message; " + errorBody);
					break;
				case SERVER_ERROR:
					errorBody = readErrorBody(response);
					break;
				default:
					break;
			}

		}

		/**
		 * OkHttp's string() consumes the error body, so it can be read only once; that is why the
		 * text is kept in errorBody. An IOException while reading leaves the result null.
		 */
		@Nullable
		private String readErrorBody(Response<T> response) {
			String error = null;
			if (response != null && response.errorBody() != null) {
				try {
					error = response.errorBody().string();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			return error;
		}

		/**
		 * Only 2xx counts as success. Callers still need to check body for null, because Retrofit
		 * gives a null body for 204 and 205.
		 */
		boolean isSuccess() {
			return status.statusCode == StatusInfo.StatusType.SUCCESS;
		}

		/**
		 * code keeps the raw HTTP status and stays 0 when there was no response, so the 401 check
		 * in performSyncRequest cannot match a missing response.
		 */
		static class StatusInfo {
			@NonNull StatusType statusCode;
			int code;

			enum StatusType {
				INFORMATIONAL, // 1xx
				SUCCESS, // 2xx
				CLIENT_ERROR, // 4xx
				REDIRECTION, // 3xx
				SERVER_ERROR, // 5xx
				NULL_RESPONSE;  // null response

				/**
				 * Integer division picks the class: 201/100 = 2 gives SUCCESS and 302 gives
				 * REDIRECTION. Anything outside 100..599, such as 99 or 600, is logged and mapped
				 * to NULL_RESPONSE.
				 */
				@NonNull
				private static StatusType getFromCode(int code) {
					switch (code / 100) {
						case 1:
							return INFORMATIONAL;
						case 2:
							return SUCCESS;
						case 3:
							return REDIRECTION;
						case 4:
							return CLIENT_ERROR;
						case 5:
							return SERVER_ERROR;
						default:
							Logger.error("API", "Unexpected code: " + code);
							return NULL_RESPONSE;
					}
				}
			}

			;

			StatusInfo(Response<?> response) {

				if (response == null) {
					statusCode = StatusType.NULL_RESPONSE;
				}
				else {
					code = response.code();
					statusCode = StatusType.getFromCode(response.code());
				}
			}

		}
	}

	/**
	 * Pairs a Call with whether a 401 may trigger one retry. retryRequest clears the flag and
	 * swaps in a clone, because a Retrofit Call cannot be executed twice.
	 */
	private static class CallRequest<T> {

		private CallRequest(Call<T> call) {
			this.call = call;
		}

		static <T> CallRequest<T> withRetry(Call<T> call) {
			CallRequest<T> callRequest = new CallRequest<T>(call);
			callRequest.retryAllowed = true;
			return callRequest;
		}

		/**
		 * Used for the token request, so a 401 from the token endpoint never leads to a retry.
		 */
		private static <T> CallRequest<T> withoutRetry(Call<T> call) {
			CallRequest<T> callRequest = withRetry(call);
			callRequest.retryAllowed = false;
			return callRequest;
		}

		/**
		 * True only for a 401 while a retry is still allowed, so a second 401 after the retry is
		 * returned as it is.
		 */
		private boolean isUnauthorized(Response<T> response) {
			return response.code() == 401 && retryAllowed;
		}

		Call<T> call;
		boolean retryAllowed;
	}

	private final Context appContext;
	private UnauthorizedCallback unauthorizedCallback;
	private TokenManager tokenManager;

	/**
	 * Back-off gate for every request this client sends, token requests included.
	 * performSyncRequest locks on it while it updates the state.
	 */
	private final RateLimiter callRateController;
	String moduleId;

	final ConnectivityMonitor connectivityMonitor;

	/**
	 * Extends IOException so TokenManager can throw it from inside TokenInterceptor.intercept,
	 * which may only throw IOException. performSyncRequest still catches it apart from ordinary
	 * network errors.
	 */
	private static class UnauthorizedException extends IOException {
		private static final long serialVersionUID = -8837078869260132170L;
	}

	/**
	 * Holds one service proxy per endpoint. getApiWithBaseUrl builds them lazily and
	 * refreshApiWithBaseUrl replaces them; all access is synchronized on the map itself.
	 */
	private final Map<ApiEndpoint, Object> apiInstances = new HashMap<ApiEndpoint, Object>();

	/**
	 * Runs the call on the current thread and never returns null. The steps run in this order:
	 * rate check, execute, wrap, clear the stored token on a 401, update the back-off, then maybe
	 * retry. Blocked calls and thrown exceptions return a NULL_RESPONSE wrapper before the
	 * back-off update, so network failures and token failures neither raise nor reset the
	 * multiplier.
	 */
	@NonNull
	private <T> ApiResponse<T> performSyncRequest(final CallRequest<T> request) {
		Logger.debug("API", "performSyncRequest()");
		// While backing off, the call is not run at all, and the caller sees NULL_RESPONSE just as
		// for a network failure.
		if (!callRateController.isCallAllowed()) {
			return new ApiResponse<T>(null);
		}

		Response<T> response;
		try {
			// execute runs the OkHttp interceptors on this thread. A token fetch by
			// TokenInterceptor therefore happens inside this call, as a nested performSyncRequest
			// for the OAUTH endpoint.
			response = request.call.execute();
		}
		catch (UnauthorizedException unauthorizedException) {
			Logger.warning("API", "Unauthorized");
			return new ApiResponse<T>(null);
		}
		catch (IOException e) {
			Logger.warning("API", "error while performing sync call: " + e.getMessage());
			return new ApiResponse<T>(null);
		}
		ApiResponse<T> result = new ApiResponse<T>(response);
		// Clearing the token on any 401 makes the next TokenInterceptor pass fetch a fresh one,
		// and the retry below relies on that. A 401 from the token endpoint itself also clears the
		// stored token.
		if (result.status.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
			tokenManager.clearToken();
		}

		// back off on server errors, otherwise reset the multiplier
		synchronized (callRateController) {
			if (result.status.statusCode.equals(ApiResponse.StatusInfo.StatusType.SERVER_ERROR))
				callRateController.registerFailure();
			else
				callRateController.reset();
		}

		// Trace: the first 401 clears the token and retryAllowed is true, so retryRequest runs.
		// The clone fetches a new token; if it also gets a 401, retryAllowed is now false and that
		// result is returned. So there is at most one retry per performRequest.
		if (!result.isSuccess() && request.isUnauthorized(response)) {

			// retry once with a cloned call
			Logger.info("API", "retrying");
			return retryRequest(request);
		}

		Logger.debug("API", "returning response");
		return result;
	}

	/**
	 * The clone is needed because the original Call has already been executed. Clearing the flag
	 * first is what limits the recursion to one level.
	 */
	private <T> ApiResponse<T> retryRequest(CallRequest<T> request) {
		request.retryAllowed = false;
		request.call = request.call.clone();
		return performSyncRequest(request);
	}

	/**
	 * Called by TokenManager on the thread running the request when the token endpoint rejects the
	 * client credentials, just before UnauthorizedException is thrown.
	 */
	interface UnauthorizedCallback {
		void onUnauthorized();
	}

	/**
	 * Names each header a client may send and how its value is found. The value may be a constant
	 * (first constructor), or computed from the app context when a client is built (second
	 * constructor with true). It may instead come from the endpoint's specificHeadersValues
	 * (second constructor with false), or have no fixed value at all (single-argument
	 * constructor).
	 */
	enum HeaderKey {

		HTTPS_FORWARDED("X-Forwarded-Proto", "https"),
		SDK_VERSION("X-Weldator-Sdk-Version", "null"),
		PLATFORM("X-Weldator-Platform", "android-" + Build.VERSION.RELEASE),
		/**
		 * Passing false makes the value depend on the endpoint: getHeaders takes it from
		 * specificHeadersValues, so it is application/json or form-urlencoded.
		 */
		CONTENT_TYPE("Content-Type", false),

		CLIENT_APP("X-Weldator-Client-App-ID", true),
		PACKAGE_NAME("X-Weldator-Package-Name", true),
		APP_VERSION("X-Weldator-App-Version", true),
		FINGERPRINT("X-Weldator-Fingerprint", true),
		/**
		 * No endpoint's header set contains this key. TokenInterceptor adds it to each request,
		 * and LoggingInterceptor strips it from the log.
		 */
		AUTHORIZATION("Authorization"),
		;
		/**
		 * boolean that indicates if this header has a fix value.
		 */
		private final boolean hasFixedValue;

		/**
		 * boolean that indicates if this value needs to be initialize before its first usage or not
		 */
		private final boolean needsInit;

		/**
		 * boolean that indicates if this value is the same for all API's
		 */
		private final boolean hasSameValueForAllApis;

		/**
		 * The header name sent on the wire; name() of the constant appears only in log messages.
		 */
		private final String key;

		/**
		 * if the Header has a fix value that is the same for all API's
		 */
		private final String staticValue;

		HeaderKey(String key, String value) {
			this.hasFixedValue = true;
			this.needsInit = false;
			hasSameValueForAllApis = true;
			this.key = key;
			this.staticValue = value;
		}

		/**
		 * the value of this header is determine at runtime
		 *
		 * @param hasSameValueForAllApis if that is true then the default value is the same for all APIs.
		 *                               If it's false the value depends on the API it.
		 */
		HeaderKey(String key, boolean hasSameValueForAllApis) {
			this.hasFixedValue = true;
			this.needsInit = true;
			this.hasSameValueForAllApis = hasSameValueForAllApis;
			this.key = key;
			this.staticValue = null;
		}

		HeaderKey(String key) {
			this.hasFixedValue = false;
			this.key = key;
			this.needsInit = false;
			this.hasSameValueForAllApis = false;
			this.staticValue = null;
		}

		/**
		 * Computed on each getValue call, that is, whenever a client is built. Keys other than the
		 * four runtime ones fall through to null, which getHeaders logs and leaves out.
		 */
		private String getVarValue(Context appContext) {
			String value = null;
			switch (this) {

				case CLIENT_APP:
					value = getClientAppValue();
					break;
				case PACKAGE_NAME:
					value = appContext.getPackageName();
					break;
				case APP_VERSION:
					value = PackageInfoUtils.getVersionName(appContext);
					break;
				case FINGERPRINT:
					value = PackageInfoUtils.getSignatureHash(appContext);
					break;
			}

			return value;
		}

		boolean hasSameValueForAllApis() {
			return hasSameValueForAllApis;
		}

		/**
		 * Obtain the value for this Header.
		 */
		String getValue(Context appContext) {
			// There are three outcomes: a shared value (constant or computed),
			// IllegalArgumentException for a per-endpoint key such as CONTENT_TYPE, or
			// RuntimeException for AUTHORIZATION. getHeaders calls this only when
			// hasSameValueForAllApis is true, so neither exception arises from there.
			if (hasFixedValue) {
				if (hasSameValueForAllApis) {
					return needsInit ? getVarValue(appContext) : staticValue;
				}
				else {
					throw new IllegalArgumentException("The value of this header depends on the specific API. Call getValue(ApiModel api)");
				}
			}
			else {
				throw new RuntimeException("This header does not have a fixed value");
			}
		}

		/**
		 * Reads the stored client-app JSON and returns its id. It returns null when nothing is
		 * stored yet, so a client built before then is sent without the client-app header.
		 */
		String getClientAppValue() {

			String clientAppJson = PreferenceStore.getString("com.weldator.client-app");
			if (clientAppJson != null) {
				ClientAppModel clientApp = new Gson().fromJson(clientAppJson, ClientAppModel.class);
				if (clientApp != null) {
					Logger.debug("API", "found clientAppId: " +clientApp.getId());
					return clientApp.getId();
				}
				else {
					Logger.error("API", "ApiHandler.Header.getClientAppValue: null client app while not null json");
				}
			}
			else {
				Logger.debug("API", "null clientAppJson");
			}
			return null;
		}
	}

	/**
	 * Unique identification of a client, in the context of the Weldator services.
	 */
	static class ClientCredentialsModel implements ISerializable {
		String id;
		String secret;
	}

	/**
	 * The token as kept in memory and saved as JSON by TokenManager. expiresAt is an absolute
	 * wall-clock time in ms, so a token loaded after a restart can still be checked.
	 */
	private static class AccessToken implements ISerializable {

		private final static String LOG_TAG = "API-TOKEN";

		private AccessToken(String access_token, long expiresAt, String token_type) {
			this.expiresAt = expiresAt;
			value = access_token;
			type = token_type;
		}

		/**
		 * Turns the relative expires_in seconds into an absolute deadline: expires_in 3600 at
		 * 1,000,000 ms gives expiresAt 4,600,000. A missing field throws MalformedTokenException
		 * instead of building a partial token.
		 */
		private static AccessToken getInstance(AccessTokenModel token) throws MalformedTokenException {

			if (isWellFormed(token)) {
				long expiresAt = System.currentTimeMillis() + 1000 * token.expires_in;
				return new AccessToken(token.access_token, expiresAt, token.token_type);
			}
			else {
				throw new MalformedTokenException();
			}
		}

		private static boolean isWellFormed(AccessTokenModel token) {
			if (token.access_token == null || token.token_type == null || token.expires_in == null) {
				Logger.error(LOG_TAG, "invalid token");
				return false;
			}
			else {
				return true;
			}
		}

		private boolean isExpired() {
			long currentTime = System.currentTimeMillis();
			Logger.debug(LOG_TAG, "Current Time, Offset, expiresIn:\n" + currentTime
					+ "," + 10000L +
					"," + expiresAt);
			// The token counts as expired once the current time is less than 10,000 ms before
			// expiresAt. With expiresAt = 1,000,000 it is still valid at 990,000 and expired at
			// 990,001.
			return System.currentTimeMillis() + 10000L - expiresAt > 0;
		}

		final long expiresAt;
		final String value;
		/**
		 * Stored along with the token; intercept always sends the value with a Bearer prefix and
		 * does not read this field.
		 */
		String type;
	}

	/**
	 * Added only to clients whose endpoint needs a token. It is the first interceptor, so the
	 * header it adds passes through HeadersInterceptor and reaches LoggingInterceptor, which
	 * removes it before logging.
	 */
	private static class TokenInterceptor implements Interceptor {

		final TokenManager tokenManager;

		private TokenInterceptor(TokenManager tokenMng) {
			tokenManager = tokenMng;
		}

		@NonNull
		public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {

			// May block on a synchronous token request. It may also throw UnauthorizedException,
			// which leaves intercept and reaches the dedicated catch in performSyncRequest.
			String token = tokenManager.getTokenValue();

			// Turning a missing token into an IOException stops the call before it is sent;
			// performSyncRequest reports it as NULL_RESPONSE.
			if (token == null) {
				Logger.warning("API", "unable to get the token");
				throw new IOException("unable to get the token");
			}

			Logger.debug("API.TOKEN", "setting token");
			String tokenStringValue = "Bearer " + token;
			// The token is read for every request, so a refreshed token is used without rebuilding
			// the client.
			Request request = chain.request().newBuilder().addHeader(HeaderKey.AUTHORIZATION.key, tokenStringValue).build();
			return chain.proceed(request);
		}
	}

	/**
	 * Owns the client-credentials token: a copy in memory in accessToken and a saved copy under a
	 * key built from the encoded credentials. getTokenValue is the entry point. It checks or
	 * refreshes the token, calling back into ApiClient.performSyncRequest for the OAUTH endpoint.
	 */
	private static class TokenManager {

		/**
		 * The storage key contains the encoded credentials, so different credentials never read
		 * each other's token. A token saved by an earlier run is reused if one is stored.
		 */
		private TokenManager(ApiClient apiClient, String encodedCredentials) {
			Logger.debug("API.TOKEN", "constructor");
			this.encodedCredentials = encodedCredentials;
			this.tokenStorageKey = "com.weldator.access_token." + encodedCredentials;
			this.apiClient = apiClient;
			buildAuthHeader();
			accessToken = loadToken();
		}

		/**
		 * Makes sure a valid API token is available, requesting a new one if it is missing or expired.
		 */
		private boolean isTokenValid() throws UnauthorizedException {
			Logger.debug("API.TOKEN", "checkToken()");
			if (accessToken == null) {
				Logger.debug("API.TOKEN", "token null");
				// A failed fetch returns false here; when the credentials are rejected, the fetch
				// throws instead.
				if (!obtainAccessToken()) {
					return false;
				}
			}

			// Reached only with a non-null token: either one was loaded or obtainAccessToken just
			// saved one.
			if (accessToken.isExpired()) {
				Logger.debug("API.TOKEN", "token expired");
				// A token with expires_in of 10 s or less counts as expired at once. expires_in 5
				// gives expiresAt = now + 5000, and now + 10000 − expiresAt = 5000 > 0. So the
				// null path above is followed by a second fetch, whose result is returned.
				return obtainAccessToken();
			}
			else {
				return true;
			}

		}

		/**
		 * Handles the token response by status class. A 2xx stores the token and a 4xx may report
		 * rejected credentials by throwing. A 5xx, a blocked or failed call, a 1xx or a 3xx
		 * returns false and keeps whatever token was held before.
		 */
		private boolean obtainAccessToken() throws UnauthorizedException {
			Logger.debug("API.TOKEN", "obtainAccessToken()");
			ApiResponse<AccessTokenModel> response = performAccessTokenRequest();

			switch (response.status.statusCode) {
				case SUCCESS:
					return handleTokenResponse(response);
				case CLIENT_ERROR:
					return handleErrorResponse(response);
				case SERVER_ERROR:
					Logger.debug("API.TOKEN", "Server Error while getting token: " + response.status.code);
					return false;
				case NULL_RESPONSE:
					Logger.debug("API.TOKEN", "Null response while getting token");
					return false;
				default:
					Logger.error("API.TOKEN", "Unexpected Response Status for Token; " + response.status.statusCode.name() + "; code; " + response.status.code);
					return false;

			}
		}

		/**
		 * Only two cases count as rejected credentials. One is a 401; the other is a 400 whose
		 * OAuth error is invalid_request with the description Invalid client_id or Invalid
		 * client_secret. Any other 4xx, or a 400 with an unreadable body, returns false without
		 * notifying.
		 */
		private boolean handleErrorResponse(ApiResponse<AccessTokenModel> response) throws UnauthorizedException {

			Logger.error("API.TOKEN", "Unsuccessful response. Error code: " + response.status.code);

			if (response.status.code == 401) {
				notifyUnauthorized();
			}
			else if (response.status.code == 400 && response.errorBody != null) {
				OAuthError error = null;
				try {
					error = new Gson().fromJson(response.errorBody, OAuthError.class);
				}
				catch (JsonParseException exception) {
					Logger.error("API.TOKEN", "Unreadable error body while getting token");
				}
				// The null checks come before the equals calls, so a body with missing fields just
				// fails the test.
				if (error != null && error.error != null && error.error_description != null
						&& error.error.equals("invalid_request")
						&& (error.error_description.equals("Invalid client_id")
						|| error.error_description.equals("Invalid client_secret"))) {
					notifyUnauthorized();
				}
			}
			return false;
		}

		/**
		 * A 2xx with no body, or with a missing field, returns false and leaves the previous
		 * token, possibly expired, in place.
		 */
		private boolean handleTokenResponse(ApiResponse<AccessTokenModel> response) {
			if (response.body != null) {
				Logger.debug("API.TOKEN", "token got");
				try {
					saveToken(AccessToken.getInstance(response.body));
					return true;
				}
				catch (MalformedTokenException exception) {
					exception.printStackTrace();
					return false;
				}
			}
			else {
				Logger.error("API.TOKEN", "No body in response while getting token. Code: " + response.status.code);
				return false;
			}
		}

		/**
		 * The callback runs first, then the throw. The throw always leaves the method, so the
		 * return false in handleErrorResponse only serves the other paths.
		 */
		private void notifyUnauthorized() throws UnauthorizedException {
			if (apiClient.unauthorizedCallback != null) {
				apiClient.unauthorizedCallback.onUnauthorized();
			}
			throw new UnauthorizedException();
		}

		/**
		 * Perform a synchronous request to obtain the access token to the service.
		 */
		@NonNull
		private ApiResponse<AccessTokenModel> performAccessTokenRequest() {

			Logger.debug("API.TOKEN", "performAccessTokenRequest()");
			Logger.debug("API.TOKEN", "authValue set");
			// OAUTH needs no access token, so its client has no TokenInterceptor and this nested
			// request cannot recurse into getTokenValue. It still passes the rate limiter, and it
			// runs without retry.
			Call<AccessTokenModel> call = ((IOauthApi) apiClient.getApi(ApiEndpoint.OAUTH)).getAccessToken(authHeaderValue, "client_credentials");
			CallRequest<AccessTokenModel> callRequest = CallRequest.withoutRetry(call);
			return apiClient.performSyncRequest(callRequest);
		}

		private void buildAuthHeader() {
			// encodedCredentials is expected to be the Base64 form of id:secret, as
			// encodeCredentials builds it.
			authHeaderValue = "Basic " + encodedCredentials;
		}

		private void saveToken(AccessToken token) {
			accessToken = token;
			persistToken(token);
		}

		/**
		 * The cleared state is saved too, so a restart does not reload the dropped token. Gson
		 * writes null as the text null, which loadToken reads back as null.
		 */
		private void clearToken() {
			accessToken = null;
			persistToken((AccessToken) null);
		}

		/**
		 * Storage errors are only logged; the token in memory is already set, so the running
		 * process keeps working.
		 */
		private void persistToken(AccessToken token) {

			try {
				Gson gson = new Gson();
				String jsonToken = gson.toJson(token);
				PreferenceStore.putString(tokenStorageKey, jsonToken);
			}
			catch (Exception exception) {
				Logger.error("API.TOKEN", "Error storing token, cause: " + exception.getClass().getName());
			}
		}

		/**
		 * Returns null when nothing is stored, or when the stored text is the JSON literal null
		 * written by clearToken.
		 */
		private AccessToken loadToken() {
			String jsonToken = PreferenceStore.getString(tokenStorageKey);
			if (jsonToken == null) return null;
			Gson gson = new Gson();
			return gson.fromJson(jsonToken, AccessToken.class);
		}

		final private String encodedCredentials;
		final private String tokenStorageKey;
		private String authHeaderValue;
		private final ApiClient apiClient;
		private AccessToken accessToken;

		/**
		 * Returns null instead of a stale token when the check fails; TokenInterceptor turns that
		 * null into an IOException.
		 */
		String getTokenValue() throws UnauthorizedException {
			Logger.debug("API.TOKEN", "getTokenValue()");
			if (!isTokenValid()) {
				return null;
			}
			else {
				return accessToken.value;
			}
		}
	}

	private static class MalformedTokenException extends Exception {
		private static final long serialVersionUID = 4594336976534790552L;
	}

	/**
	 * Field names match the OAuth JSON keys, because Gson maps by field name. expires_in is boxed,
	 * so a missing key stays null and isWellFormed can reject it.
	 */
	private static class AccessTokenModel implements ISerializable {
		String access_token;
		String token_type;
		Integer expires_in;
	}

	/**
	 * Parsed from the body of a 400 token response in handleErrorResponse.
	 */
	static class OAuthError implements ISerializable {

		String error;
		String error_description;

	}

	static class OperationsError {

		@SuppressWarnings("unused")
		static class Error implements ISerializable {
			String code;
			String message;
			int status;
		}
	}

	/**
	 * Holds the header map that createApi computes once, when it builds the client.
	 */
	private static class HeadersInterceptor implements Interceptor {

		final Headers fixedHeaders;
		
		HeadersInterceptor(HashMap<String, String> headers) {
			fixedHeaders = Headers.of(headers);
		}

		@NonNull
		public okhttp3.Response intercept(Chain chain) throws IOException {
			
			Request original = chain.request();

			Headers oldHeaders = original.headers();
			Set<String> keys = oldHeaders.names();

			// The request's headers are replaced by the fixed set, then each original name is
			// added back with addHeader. Headers.get returns the last value for a name, so a name
			// sent twice keeps only its last value. An original name that is also fixed ends up
			// with both values, the fixed one first.
			Request newRequest = original.newBuilder().headers(fixedHeaders).build();
			
			for (String key : keys) {
				String value = oldHeaders.get(key);
				if (value != null) {
					newRequest = newRequest.newBuilder().addHeader(key, value).build();
				}
			}

			return chain.proceed(newRequest);
		}
	}

	/**
	 * Runs last in the chain, so it logs the headers actually sent. Authorization is removed first
	 * so the token is not written to the log.
	 */
	private static class LoggingInterceptor implements Interceptor {
		@NonNull
		public okhttp3.Response intercept(Chain chain) throws IOException {

			Request request = chain.request();
			Headers loggedHeaders = request.headers().newBuilder().removeAll(HeaderKey.AUTHORIZATION.key).build();
			Logger.debug("API", "Sending request:\n" + request.method() + "\t " + request.url() + "\n" + loggedHeaders);
			long t1 = System.nanoTime();
			okhttp3.Response response = chain.proceed(request);

			long t2 = System.nanoTime();
			// Converts nanoseconds to milliseconds: 150,000,000 ns / 10^6 = 150.0 ms.
			double elapsedMilli = (t2 - t1) / (Math.pow(10, 6));
			Logger.debug("API", "Received response in: " + elapsedMilli + " milliseconds\n"
					+ response.code() + "\t" + request.method() + "\t" + response.request().url() + "\n"
					+ response.headers() + ";");

			return response;
		}

	}

	/**
	 * The type of interceptors available per API.
	 */
	enum ApiEndpoint {

		/**
		 * Constants read the sets and maps of earlier constants in their initializers, so the
		 * declaration order matters: JSON placed above GENERIC would read a null GENERIC and fail
		 * class initialization. The first four constants use the short constructor and have no
		 * interface. They serve only as header templates, and createApi refuses them.
		 */
		GENERIC(new HashSet<HeaderKey>() {{
			add(HeaderKey.CONTENT_TYPE);
		}}, new HashMap<HeaderKey, String>()),

		JSON(new HashSet<HeaderKey>() {{
			addAll(GENERIC.fixedHeaders);
		}}, new HashMap<HeaderKey, String>() {{
			put(HeaderKey.CONTENT_TYPE, "application/json");
		}}),

		URL_ENCODED(new HashSet<HeaderKey>() {{
			addAll(GENERIC.fixedHeaders);
		}}, new HashMap<HeaderKey, String>() {{
			put(HeaderKey.CONTENT_TYPE, "application/x-www-form-urlencoded");
		}}),

		GENERIC_GEO_UNIQ(new HashSet<HeaderKey>() {{
			addAll(JSON.fixedHeaders);
			add(HeaderKey.SDK_VERSION);
			add(HeaderKey.PLATFORM);
			add(HeaderKey.PACKAGE_NAME);
			add(HeaderKey.APP_VERSION);
			add(HeaderKey.FINGERPRINT);
			add(HeaderKey.CLIENT_APP);
			// The flag is read once, when ApiEndpoint is initialized. init sets it before its own
			// first reference to ApiEndpoint, and later changes do not alter this set.
			if (isDevEnvironment) {
				Logger.info("API", "DEV ENVIRONMENT");
				add(HeaderKey.HTTPS_FORWARDED);
			}
		}}, new HashMap<HeaderKey, String>() {{
			putAll(JSON.specificHeadersValues);
		}}),

		OPERATIONS(new HashSet<HeaderKey>() {{
			addAll(GENERIC_GEO_UNIQ.fixedHeaders);
		}}, new HashMap<HeaderKey, String>() {{
			putAll(JSON.specificHeadersValues);
		}}, IOperationsApi.class, true, "https://operations.weldator.com/", "v2/"),

		/**
		 * Sends a form-urlencoded Content-Type and has no token interceptor, since its own call is
		 * the one that fetches the token.
		 */
		OAUTH(new HashSet<HeaderKey>() {{
			addAll(GENERIC_GEO_UNIQ.fixedHeaders);
		}}, new HashMap<HeaderKey, String>() {{
			putAll(URL_ENCODED.specificHeadersValues);
		}}, IOauthApi.class, false, "https://auth.weldator.com/", ""),

		ANALYTICS(new HashSet<HeaderKey>() {{
			addAll(GENERIC_GEO_UNIQ.fixedHeaders);
		}}, new HashMap<HeaderKey, String>() {{
			putAll(JSON.specificHeadersValues);
		}}, IAnalyticsApi.class, true, "https://api.weldator.com/", "v1/"),

		/**
		 * Keeps only the JSON headers, so none of the app or platform headers go to caller-chosen
		 * URLs; it has no base URL of its own.
		 */
		CUSTOM(new HashSet<HeaderKey>() {{
			addAll(JSON.fixedHeaders);
		}}, new HashMap<HeaderKey, String>() {{
			putAll(JSON.specificHeadersValues);
		}}, ICustomApi.class, false, null, null);

		;

		private final Class<?> interfaceClass;
		private final boolean needsAccessToken;
		private final String hostName;
		private final String basePath;
		/**
		 * Not final, because init may replace the host from manifest meta-data. Enum constants are
		 * shared, so that change applies to the whole process.
		 */
		private String baseUrl;

		/**
		 * The set of headers that MUST be set in API requests
		 */
		private final Set<HeaderKey> fixedHeaders;
		/**
		 * Values for keys whose value depends on the endpoint; in the shown constants this is only
		 * CONTENT_TYPE.
		 */
		private final HashMap<HeaderKey, String> specificHeadersValues;

		ApiEndpoint(Set<HeaderKey> fixedHeaders, HashMap<HeaderKey, String> defaultHeadersValues) {
			this.interfaceClass = null;
			this.needsAccessToken = false;
			this.hostName = null;
			this.basePath = null;
			this.baseUrl = null;

			this.fixedHeaders = fixedHeaders;
			this.specificHeadersValues = defaultHeadersValues;
		}

		ApiEndpoint(final Set<HeaderKey> fixedHeaders, HashMap<HeaderKey, String> defaultHeadersValues,
					final Class<?> interfaceClass,
					boolean needsAccessToken,
					final String hostName,
					final String basePath) {
			this.interfaceClass = interfaceClass;
			this.needsAccessToken = needsAccessToken;
			this.hostName = hostName;
			this.basePath = basePath;

			// Endpoints with a null host or path keep a null baseUrl, which makes getApi and
			// refreshApi throw for them.
			if (hostName != null && basePath != null) {
				this.baseUrl = hostName + basePath;
			}

			this.fixedHeaders = fixedHeaders;
			this.specificHeadersValues = defaultHeadersValues;
		}

		boolean isInstantiable() {
			return interfaceClass != null;
		}

		boolean needsAccessToken() {
			return needsAccessToken;
		}

		/**
		 * Builds the name-to-value map for HeadersInterceptor. For OPERATIONS, Content-Type comes
		 * from the JSON map and the platform and version headers from getValue. The client-app
		 * header is included only once a client app is stored. A null value is logged and left
		 * out, not sent.
		 */
		HashMap<String, String> getHeaders(Context appContext) {
			HashMap<String, String> headersMap = new HashMap<String, String>();

			for (HeaderKey headerKey : fixedHeaders) {
				String value;
				if (headerKey.hasSameValueForAllApis()) {
					value = headerKey.getValue(appContext);
				}
				else {
					value = specificHeadersValues.get(headerKey);
				}

				if (value == null) {
					Logger.warning("API", "null value for Header: " + headerKey.name());
				}

				else {
					headersMap.put(headerKey.key, value);
				}
			}

			return headersMap;
		}

		Class<?> getInterfaceClass() {
			return this.interfaceClass;
		}

		String getBaseUrl() {
			return baseUrl;
		}

	}

	/**
	 * Paths are relative to the endpoint's base URL, which ends in a version segment. A path with
	 * a leading slash would make Retrofit resolve it against the host root instead.
	 */
	interface IOperationsApi {
		@POST("modules") Call<RegistrationResponseModel> postModule(@Body ModuleModel module);

		@GET("client-app") Call<ClientAppModel> getClientApp();

		@GET("modules/{id}") Call<ModuleModel> getModule(@Path("id") String id);

		@PATCH("modules/{id}") Call<ModuleModel> updateModule(@Path("id") String id, @Body ModuleModel moduleData);

		@POST("modules/{id}/positions") Call<Block<PositionModel>> postPositions(@Path("id") String moduleId, @Body Block<PositionModel> positions);

		@PATCH("modules/{mId}/positions/{pId}")
		Call<PositionModel> confirmPosition(@Body PositionModel b, @Path("mId") String moduleId, @Path("pId") String positionId);

		@POST("modules/{id}/motion-activities")
		Call<Block<MotionActivityModel>> postMotionActivity(@Path("id") String moduleId, @Body Block<MotionActivityModel> motionActivity);

		@POST("analytics/consent_actions") Call<Void> uploadPrivacyPolicyTrackedActivity(@Body UserTrackedActivityModel privacyPolicyTrackedActivity);

		@GET("modules/{moduleID}/geofences")
		Call<RemoteGeoFencesModel> getRemoteGeofences(@Path("moduleID") String moduleId, @Query("lat") Double lat, @Query("lng") Double lng, @Query("radius") Long radius);

		@POST("modules/{moduleID}/geofences/{geofenceID}")
		Call<Void> postRemoteGeofenceTransition(@Path("moduleID") String moduleID, @Path("geofenceID") String geofenceID, @Body TransitionToUploadModel transition);

		@GET("modules/{moduleID}/loi-geofences")
		Call<RemoteLOITriggersModel> getRemoteLOITriggers(@Path("moduleID") String moduleID);

		@POST("modules/{moduleID}/loi-geofences/{triggerID}")
		Call<Void> postRemoteLOITriggerTransition(@Path("moduleID") String moduleID, @Path("triggerID") String loiTriggerID, @Body TransitionToUploadModel transition);

		@GET("tag-definitions")
		Call<TagListModel> getTagsForType(@Query("type") String type);
		@GET("tag-definitions")
		Call<TagListModel> getTagsForType(@Query("type") String type, @Query("lat") Double lat, @Query("lng") Double lng, @Query("radius") Long radius);
		/**
		 * Looking up by id returns a single section; looking up by coordinates returns a list.
		 */
		@GET("census-sections")
		Call<CensusSectionListModel.CensusSectionModel> getCensusData(@Query("id") long id);
		@GET("census-sections")
		Call<CensusSectionListModel> getCensusData(@Query("lat") Double lat, @Query("lng") Double lng);

		@GET("attribute-definitions") Call<AttributeDefinitionListModel> getAttributeDefinitionList();
	}

	/**
	 * getPositions pages with a numeric offset and limit and returns Page. getGroups takes its
	 * offset as a String, matching the string offset in NewPage's paging.
	 */
	interface IAnalyticsApi {
		@GET("devices/{id}/positions")
		Call<Page<PositionModel>> getPositions(@Path("id") String deviceID,
													   @Query("from") String from,
													   @Query("to") String to,
													   @Query("limit") int limit,
													   @Query("offset") int offset,
													   @Query("sort") String order); // "asc" || "desc"

		@GET("project/groups")
		Call<NewPage<GroupModel>> getGroups(@Query("name") String name,
													@Query("labels.contains") String labels,
													@Query("offset") String offset,
													@Query("limit") int limit);

		@POST("devices/{id}/groups")
		Call<GroupModel> registerToGroup(@Path("id") String deviceID,
										 @Body GroupModel groupId);

		@DELETE("devices/{device-id}/groups/{group-id}")
		Call<Void> removeFromGroup(@Path("device-id") String deviceID,
								   @Path("group-id") String groupId);

	}

	interface ICustomApi {
		@POST
		Call<Void> postPositions(@Url String url,
								 @HeaderMap Map<String, String> customHeaders,
								 @QueryMap Map<String, String> queryParams,
								 @Body Block<PositionForCustom> ph);
	}

	/**
	 * Exponential back-off saved in preferences, so it survives restarts. Each server error raises
	 * the multiplier m, giving a delay of 2^m s capped at one hour, and any other completed
	 * response resets it. nextAllowedTime uses elapsedRealtime, which is monotonic and counts from
	 * boot.
	 */
	private static class RateLimiter {

		private static final String KEY_STORAGE_RATE_CALL_CONTROLLER_DELAY_V1 =
				"com.weldator.remote.call.rate.controller.delay.key.v1";
		private static final String KEY_STORAGE_RATE_CALL_CONTROLLER_MULTIPLIER_V1 =
				"com.weldator.remote.call.rate.controller.multiplier.key.v1";

		private long nextAllowedTime;

		private static final long ONE_HOUR_MILLIS = 1000 * 60 * 60;

		RateLimiter() {
			// Only the delay is stored, not the deadline, so after a restart the delay starts
			// again from now. With a stored delay of 8000 and a non-zero multiplier, the first
			// call waits 8 s.
			this.nextAllowedTime = SystemClock.elapsedRealtime() + loadDelay();
		}

		private void saveMultiplier(long multiplier) {
			PreferenceStore.putLong(KEY_STORAGE_RATE_CALL_CONTROLLER_MULTIPLIER_V1, multiplier);
		}

		private long loadMultiplier() {
			// Clamped at 0, so a negative stored value acts as no back-off.
			return Math.max(0, PreferenceStore.getLong(KEY_STORAGE_RATE_CALL_CONTROLLER_MULTIPLIER_V1));
		}

		private void saveDelay(long delay) {
			PreferenceStore.putLong(KEY_STORAGE_RATE_CALL_CONTROLLER_DELAY_V1, delay);
		}

		private long loadDelay() {
			return Math.max(0, PreferenceStore.getLong(KEY_STORAGE_RATE_CALL_CONTROLLER_DELAY_V1));
		}

		/**
		 * m=1 gives 2,000 ms, m=3 gives 8,000 ms and m=11 gives 2,048,000 ms. m=12 gives
		 * 4,096,000, which is capped to 3,600,000. The double-to-long conversion saturates, so a
		 * very large m still ends at one hour.
		 */
		private long computeDelay(long multiplier) {
			return Math.min(Double.valueOf(Math.pow(2, multiplier) * 1000.0D)
					.longValue(), ONE_HOUR_MILLIS);
		}

		/**
		 * Reads the stored multiplier, not a field, so the count continues across restarts. The
		 * new deadline is measured from now, not from the previous deadline.
		 */
		void registerFailure() {
			long multiplier = loadMultiplier() + 1;
			saveMultiplier(multiplier);
			long delay = computeDelay(multiplier);
			saveDelay(delay);
			this.nextAllowedTime = SystemClock.elapsedRealtime() + delay;
		}

		/**
		 * nextAllowedTime is left as it is; with the multiplier back at 0, isCallAllowed ignores
		 * it.
		 */
		void reset() {
			saveMultiplier(0);
			saveDelay(0);
		}

		/**
		 * Call is allowed when multiplier is 0, otherwise it only allows calls after the `nextAllowedTime`.
		 */
		boolean isCallAllowed() {

			if (loadMultiplier() == 0) return true;
			return SystemClock.elapsedRealtime() > this.nextAllowedTime;
		}

	}

	/**
	 * Client-credentials grant: the Basic header carries the encoded id and secret, and grant_type
	 * is sent as a form field.
	 */
	interface IOauthApi {
		@FormUrlEncoded
		@POST("oauth2/token")
		Call<AccessTokenModel> getAccessToken(@Header("Authorization") String authHeader, @Field("grant_type") String grantType);
	}

	/**
	 * Builds an OkHttp client and Retrofit proxy for one endpoint, with interceptors in the order
	 * token, headers, logging. Timeouts are 5 s to connect, 20 s to read and 10 s to write.
	 * Template constants without an interface class throw here.
	 */
	@NonNull
	private Object createApi(ApiEndpoint model, String baseUrl) {
		Logger.debug("API", "init: " + model.name() + "; with base Url: " + baseUrl);

		if (model.isInstantiable()) {

			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

			if (model.needsAccessToken()) {
				clientBuilder.addInterceptor(new TokenInterceptor(this.tokenManager));
			}

			// Fixed header values are read now and stay in this client until refreshApi or
			// refreshApiWithBaseUrl rebuilds it.
			OkHttpClient client = clientBuilder
					.addInterceptor(new HeadersInterceptor(model.getHeaders(appContext)))
					.addInterceptor(new LoggingInterceptor())
					.connectTimeout(5, TimeUnit.SECONDS)
					.readTimeout(20, TimeUnit.SECONDS)
					.writeTimeout(10, TimeUnit.SECONDS)
					.build();
			Gson gsonInstance = new GsonBuilder().create();

			Retrofit retrofitInstance = new Retrofit.Builder()
					.baseUrl(baseUrl)
					.client(client)
					.addConverterFactory(GsonConverterFactory.create(gsonInstance)).build();

			return retrofitInstance.create(model.getInterfaceClass());
		}
		else {
			throw new RuntimeException("The Api model " + model.name() + " cannot be instantiated");
		}
	}

	/**
	 * Utility method to encode the client credentials as a Base 64 string
	 * of the form "clientId:clientSecret"
	 */
	private static String encodeCredentials(String id, String secret) {
		// For example, id a and secret b give the bytes of a:b, which encode to YTpi. NO_WRAP
		// keeps the result on one line so it can go straight into the Basic header.
		byte[] valueBase64 = Base64.encode((id + ":" + secret).getBytes(), Base64.NO_WRAP);
		return new String(valueBase64);
	}


	/**
	 * Static, so the last ApiClient to run init sets it; it feeds the header set of
	 * GENERIC_GEO_UNIQ.
	 */
	private static boolean isDevEnvironment;

	/**
	 * Must run after appContext is set, since both meta-data reads use it. It must also run before
	 * any request, since it creates the TokenManager.
	 */
	private void init(String encodedCredentials, UnauthorizedCallback unauthorizedClientcallback) {

		isDevEnvironment = PackageInfoUtils.getMetaDataBoolean(appContext, "com.weldator.api.dev");
		// A backend URL in the host's manifest meta-data (e.g. "http://10.0.2.2:8080/") replaces
		// the host of every endpoint that has one; the base paths stay as they are.
		String backendUrl = PackageInfoUtils.getMetaDataString(appContext, "com.weldator.backend_url");
		if (backendUrl != null) {
			for (ApiEndpoint endpoint : ApiEndpoint.values()) {
				// Only endpoints with a host are rewritten, so the templates and CUSTOM keep a
				// null baseUrl. Proxies already cached keep their old URL until they are
				// refreshed.
				if (endpoint.hostName != null) endpoint.baseUrl = backendUrl + endpoint.basePath;
			}
		}
		this.unauthorizedCallback = unauthorizedClientcallback;
		// TokenManager gets this instance so it can reach getApi, performSyncRequest and
		// unauthorizedCallback.
		this.tokenManager = new TokenManager(this, encodedCredentials);
	}

	/**
	 * The order matters: appContext must be set before init reads meta-data, and the rate limiter
	 * must exist before any request.
	 */
	ApiClient(Context appContext, String encodedCredentials, UnauthorizedCallback unauthorizedCallback) {
		this.appContext = appContext;
		this.connectivityMonitor = new ConnectivityMonitor(appContext);
		this.callRateController = new RateLimiter();
		init(encodedCredentials, unauthorizedCallback);
	}

	/**
	 * Base64-encodes id:secret, then hands off to the main constructor.
	 */
	ApiClient(Context appContext, ClientCredentialsModel clientCredentials, UnauthorizedCallback unauthorizedCallback) {
		this(appContext, encodeCredentials(clientCredentials.id, clientCredentials.secret), unauthorizedCallback);
	}

	/**
	 * Cached per endpoint. The generic T is an unchecked cast, so asking for the wrong interface
	 * fails with ClassCastException at the caller. Templates and CUSTOM have no base URL and throw
	 * here.
	 */
	@NonNull
	<T> T getApi(@NonNull ApiEndpoint model) {
		Logger.info("API", "get Api:  " + model.name());
		if (model.getBaseUrl() != null) return getApiWithBaseUrl(model, model.getBaseUrl());
		else {
			throw new IllegalArgumentException("the Api model " + model.name() + " has no base url defined. Call getApi(ApiModel model, String baseUrl)");
		}
	}

	/**
	 * baseUrl is used only when no proxy is cached yet; an existing proxy is returned unchanged
	 * even if it was built with another URL.
	 */
	@SuppressWarnings("unchecked")
	@NonNull
	<T> T getApiWithBaseUrl(@NonNull ApiEndpoint model, @NonNull String baseUrl) {
		/**
		 * TODO this code can generate an undesireable effect. The Api stored here
		 * 	will have the Headers and CallTokens are set to the moment of the creation
		 * 	But if e.g. the ClientApp (aka Registration) is performed after this Api is added to the cache
		 * 	the new Registration data won't be added to this already generated OkHttpClient and
		 * 	the calls won't be authenticated
		 */
		Logger.info("API", "Get Api, baseUrl:  " + model.name() + ", " + baseUrl);
		synchronized (apiInstances) {
			Object service = apiInstances.get(model);
			if (service == null) {
				// Building inside the lock means two threads asking at once get the same proxy.
				service = createApi(model, baseUrl);
				apiInstances.put(model, service);
			}
			return (T) service;
		}
	}

	/**
	 * Rebuilds the proxy, so header values such as the client-app id and the current base URL are
	 * read again. Callers holding the old proxy keep using the old client.
	 */
	@NonNull
	Object refreshApi(@NonNull ApiEndpoint model) {
		Logger.info("API", "Refresh Api:  " + model.name());
		if (model.getBaseUrl() != null) return refreshApiWithBaseUrl(model, model.getBaseUrl());
		else {
			throw new IllegalArgumentException("the Api model " + model.name() + " has no base url defined. Call refreshApi(ApiModel model, String baseUrl)");
		}
	}

	@NonNull
	Object refreshApiWithBaseUrl(ApiEndpoint model, String baseUrl) {
		Logger.info("API", "Refresh Api, baseUrl:  " + model.name() + ", " + baseUrl);
		synchronized (apiInstances) {
			apiInstances.remove(model);
			Object service = createApi(model, baseUrl);
			apiInstances.put(model, service);
			return service;
		}
	}

	/**
	 * The entry point for callers: runs on the calling thread, with one retry allowed after a 401.
	 */
	@NonNull
	<T> ApiResponse<T> performRequest(Call<T> call) {
		return performSyncRequest(CallRequest.withRetry(call));
	}

	<T> void performCallback(final Call<T> call, final ResponseCallback<T> callback) {
		// performRequest runs in doInBackground, and its ApiResponse is handed to callback in
		// onPostExecute; a null callback just drops it.
		new ContextTask<ApiResponse<T>>(this.appContext) {

			@Override
			protected ApiResponse<T> doInBackground() {
				return performRequest(call);
			}

			@Override
			protected void onPostExecute(ApiResponse<T> data) {
				if (callback != null)
					callback.onResponse(data);
			}
		}.execute();
	}

	/**
	 * Stored as JSON in preferences and read back by HeaderKey.getClientAppValue, which uses only
	 * id.
	 */
	static class ClientAppModel implements ISerializable {
		private String id, packageName, fingerprint;

		String getId() {
			return id;
		}

		String getPackageName() {
			return packageName;
		}

		String getFingerprint() {
			return fingerprint;
		}
	}

	/**
	 * The server id is private and read through getId, which substitutes UNREGISTERED so the id
	 * returned is never null.
	 */
	static class ModuleModel implements ISerializable {

		private final static String DEFAULT_ID = "UNREGISTERED";

		private String id;
		String customId;
		String sdkGeneratedId;

		HostApppModel hostApp;
		SdkModel sdk;
		DeviceModel device;
		ConfigurationModel configuration;
		GeoLocationStatusModel geoLocationStatus;
		String country;

		String getId() {
			return (id == null) ? DEFAULT_ID : id;
		}

		/**
		 * null, empty and UNREGISTERED all count as unregistered; any other id counts as
		 * registered.
		 */
		boolean isRegistered() {
			return id != null && !id.isEmpty() && !id.equals(DEFAULT_ID);
		}

		static class Carrier implements ISerializable {
			String name;
			Integer mcc, mnc;

			/**
			 * Plain concatenation: name x, mcc 214 and mnc 7 give x2147; a null part appears as
			 * the text null.
			 */
			String getCarrierId() {
				return name + mcc + mnc;
			}
		}

		static class ConfigurationModel implements ISerializable {
			TrackingModel tracking;
			MotionActivityModel motionActivity;

			static class MotionActivityModel implements ISerializable {
				/**
				 * Gson uses the no-argument constructor, so keys missing from the JSON keep these
				 * true defaults.
				 */
				Boolean requested = true;
				Boolean granted = true;

				RegistrationModel[] registrations;

				MotionActivityModel() {
				}

				MotionActivityModel(RegistrationModel[] registrations) {
					this.registrations = registrations;
				}

				static class RegistrationModel implements ISerializable {
					String activity;
					String[] classes;

					RegistrationModel() {
					}

					RegistrationModel(String activity, String[] classes) {
						this.activity = activity;
						this.classes = classes;
					}
				}
			}

			String label;
			PushModel push;

			static class TrackingModel implements ISerializable {
				Boolean active;
				Integer granularity;
				String gpsUsage;

				ConsentsModel consentMap;
			}

			static class PushModel implements ISerializable {
				Boolean enabled;
				Boolean guManagedRegistrationEnabled;
				Boolean guManagedRegistrationRequested;
				Boolean simplePushEnabled;
				String token;
				String senderId;
			}
		}

		static class DeviceModel implements ISerializable {
			OsModel os;
			String model;
			Boolean emulated;
			MobileAppModel[] installedApps;
			String osProvidedId;

			static class OsModel implements ISerializable {
				private String name;

				String getName() {
					return name;
				}

				String versionName;
				Integer versionCode;
			}

			static class MobileAppModel implements ISerializable {
				String name;
				String fingerprint;
				String versionName;
				Integer versionCode;
			}
		}

		static class SdkModel implements ISerializable {
			String versionName;
			Integer versionCode;
		}

		static class HostApppModel implements ISerializable {
			private String clientAppId;
			private String packageName;
			private String fingerprint;
			String versionName;
			Integer versionCode;

			String getClientAppId() {
				return clientAppId;
			}

			String getPackageName() {
				return packageName;
			}

			String getFingerprint() {
				return fingerprint;
			}
		}

		static class GeoLocationStatusModel implements ISerializable {
			Boolean wifiAvailable;
			Boolean gpsAvailable;
			Boolean enabled;
			Integer accuracyPermission;
			PermissionModel permission;

			static class PermissionModel implements ISerializable {
				Boolean inUse;
				Boolean always;
				Boolean changeWifiState;
			}
		}
	}

	/**
	 * The body returned by postModule: client credentials and the module with its server id.
	 */
	static class RegistrationResponseModel implements ISerializable {
		ClientCredentialsModel client;
		ModuleModel module;
	}

	/**
	 * This data structure is generic, to be reusable across different types of requests.
	 * The specific type of data the models is intended to contain is defined as type parameter.
	 */
	static class Block<T> implements ISerializable {

		Block() {
		}

		Block(LinkedList<T> positionList) {
			this.items = positionList;
		}

		/**
		 * Gson fills this from a JSON array; a missing key leaves it null.
		 */
		LinkedList<T> items;
	}

	static class MotionActivityModel extends RemoteResource {
		double confidence;
		String startedAt;
		ManagerMotionActivity.InternalMotionActivity type;
		boolean isLast;
	}

	static class PositionModel extends RemoteResource {

		String timestamp;
		double lat;
		double lng;
		double accuracy;
		boolean isPassive;
		String provider;
		SpeedModel speed;
		String motionActivity;
		String confirmedAt;
		int confidence;
		float verticalAccuracy;
		float bearing;
		double altitude;
		double distanceFromHome;
		double distanceFromWork;
		ConsentsModel consentMap;

		ArrayList<PositionModel> nestedDetections;

		static class SpeedModel implements ISerializable {

			/**
			 * Copies the current, average and future speed values from the given Position.
			 */
			SpeedModel(Position p) {
				this.current = p.currentSpeed.value;
				this.average = p.averageSpeed.value;
				this.future = p.futureSpeed.value;
			}

			SpeedModel() {
			}

			double current;
			double average;
			double future;

			@NonNull
			@Override
			public String toString() {
				String json = "{\"current\":" + this.current + "," +
						"\"average\":" + this.average + "," +
						"\"future\":" + this.future + "}";
				return json;
			}
		}

		/**
		 * Creates the list on first use. Positions without nested detections keep a null field,
		 * which Gson leaves out by default.
		 */
		void addNestedPosition(PositionModel detectedPosition) {
			if (nestedDetections == null)
				nestedDetections = new ArrayList<PositionModel>();
			nestedDetections.add(detectedPosition);
		}

		List<PositionModel> getNestedPositions() {
			// Returns the shared, immutable empty list when none were added, so add through
			// addNestedPosition, not through the returned list.
			if (nestedDetections == null) return Collections.emptyList();
			return nestedDetections;
		}

		@NonNull
		@Override
		public String toString() {
			// Hand-built JSON for logs; a null speed or consentMap appears as the quoted text
			// null.
			String json = "{" +
					"\"timestamp\":\"" + this.timestamp + "\"," +
					"\"lat\":" + this.lat + "," +
					"\"lng\":" + this.lng + "," +
					"\"accuracy\":" + this.accuracy + "," +
					"\"isPassive\":" + this.isPassive + "," +
					"\"provider\":\"" + this.provider + "\"," +
					"\"speed\":" + ((this.speed == null) ? "\"null\"" : this.speed.toString()) + "," +
					"\"motionActivity\":\"" + this.motionActivity + "\"," +
					"\"confirmedAt\":\"" + this.confirmedAt + "\"," +
					"\"confidence\":" + this.confidence + "," +
					"\"verticalAccuracy\":" + this.verticalAccuracy + "," +
					"\"bearing\":" + this.bearing + "," +
					"\"altitude\":" + this.altitude + "," +
					"\"consentMap\":" + ((this.consentMap == null) ? "\"null\"" : this.consentMap.toString()) +
					"}";
			return json;
		}
	}

	static class ConsentsModel implements ISerializable {
		Boolean customizationAndAdTargeting;
		Boolean analysis;

		ConsentsModel() {
		}

		private ConsentsModel(boolean customizationAndAdTargeting, boolean analytics) {
			this.customizationAndAdTargeting = customizationAndAdTargeting;
			this.analysis = analytics;
		}

		/**
		 * A position without consents gives both flags false, never null.
		 */
		static ConsentsModel fromPosition(Position position) {
			if (position.consents != null) {
				return new ConsentsModel(position.consents.customizationAndAdTargeting,
						position.consents.analysis);
			}
			else {
				return new ConsentsModel(false, false);
			}
		}

		static ConsentsModel fromConsentsMap(WeldaTor.IConsentsMap consentsMap) {
			return new ConsentsModel(consentsMap.get(WeldaTor.ConsentItem.CUSTOMIZATION_AND_ADTARGETING),
					consentsMap.get(WeldaTor.ConsentItem.ANALYSIS));
		}

		@NonNull
		@Override
		public String toString() {
			String json = "{" +
					"\"customizationAndAdTargeting\":" + ((customizationAndAdTargeting == null) ? "\"null\"" : customizationAndAdTargeting) + "," +
					"\"analysis\":" + ((analysis == null) ? "\"null\"" : analysis) +
					"}";
			return json;
		}

	}

	/**
	 * Shared shape of the geofence and LOI trigger lists: items with an id, an optional time
	 * segment and transitions.
	 */
	abstract static class BaseRemoteGeoFencesModel<T extends BaseRemoteGeoFencesModel.BaseItemModel> implements ISerializable {

		static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

		ArrayList<T> items;

		@Override
		public @NonNull String toString() {
			String itemsString = (items == null) ? "null" : items.toString();
			String json = "{" +
					"\"items\":" + itemsString +
					"}";
			return json;
		}

		abstract static class BaseItemModel implements ISerializable {
			String id;
			TimeSegmentModel period;
			ArrayList<TransitionModel> transitions;

			@Override
			public @NonNull String toString() {
				String periodString = (period == null) ? "null" : period.toString();
				String transitionsString = (transitions == null) ? "null" : transitions.toString();
				String json = "{" +
						"\"id\":" + id + "," +
						"\"period\":" + periodString + "," +
						"\"transitions\":" + transitionsString + "," +
						"}";
				return json;
			}
		}

		static class TransitionModel implements ISerializable {
			String type;
			Long dwellTime;
			Boolean enabled;

			/**
			 * Returns null for a disabled transition, or for a type other than enter or exit.
			 * Callers skip nulls, so such entries just drop out.
			 */
			@Nullable
			TriggerObject.Transition toTriggerObjectTransition() {

				if (!enabled) return null;

				TriggerObject.Transition.Type transitionType = null;
				if (type.equals("enter")) {
					transitionType = TriggerObject.Transition.Type.ENTER;
				}
				if (type.equals("exit")) {
					transitionType = TriggerObject.Transition.Type.EXIT;
				}
				if (transitionType == null) return null;
				return new TriggerObject.Transition(transitionType, dwellTime);
			}

			@NonNull
			@Override
			public String toString() {
				String json = "{" +
						"\"type\":" + type + "," +
						"\"dwellTime\":" + dwellTime + "," +
						"\"enabled\":" + enabled +
						"}";
				return json;
			}
		}

	}

	static class RemoteGeoFencesModel extends BaseRemoteGeoFencesModel<RemoteGeoFencesItemModel> {

		Long radius;

		@NonNull
		@Override
		public String toString() {
			String itemsString = (items == null) ? "null" : items.toString();
			String json = "{" +
					"\"radius\":" + radius + "," +
					"\"items\":" + itemsString +
					"}";
			return json;
		}

		/**
		 * Items whose area has no centered circle, or that have no usable transition, convert to
		 * null and are left out. The result may be empty but is never null.
		 */
		@NonNull
		ArrayList<TriggerObject> toTriggerObjects() {


			ArrayList<TriggerObject> triggerObjectsList = new ArrayList<>();
			for (RemoteGeoFencesItemModel remoteGeoFencesItemModel : items) {
				TriggerObject triggerObject = remoteGeoFencesItemModel.toTriggerObject();
				if (triggerObject != null) {
					triggerObjectsList.add(triggerObject);
				}
			}
			return triggerObjectsList;
		}
	}

	static class RemoteGeoFencesItemModel extends BaseRemoteGeoFencesModel.BaseItemModel {

		Boolean triggerOnce;
		GUGeoJSONModel area;

		/**
		 * Each accepted transition is marked triggered and added to the area, and the trigger is
		 * rejected if none were added. The listener is passed as a class-name string.
		 */
		@Nullable
		TriggerObject toTriggerObject() {

			// toCircularArea returns null when no centered circle is found, and the item is then
			// dropped.
			TriggerObject.Area triggerObjectArea = area.toCircularArea();
			if (triggerObjectArea == null) return null;

			TriggerObject.Type type = TriggerObject.Type.REMOTE_GEOFENCE;
			TriggerObject triggerObject = new TriggerObject.TriggerSimple(type.name(), type, id, TriggerRemoteGeofenceAdapter.RemoteTriggerListener.class.getName(),
					(period == null) ? null : period.toPeriod(), triggerObjectArea);

			for (BaseRemoteGeoFencesModel.TransitionModel remoteTransition : transitions) {
				TriggerObject.Transition transition = remoteTransition.toTriggerObjectTransition();
				if (transition != null) {
					transition.setTriggered(true);
					triggerObjectArea.addTransitions(transition);
				}
			}

			if (triggerObjectArea.getTransitions().isEmpty()) {
				return null;
			}

			return triggerObject;
		}


		@NonNull
		@Override
		public String toString() {
			String periodString = (period == null) ? "null" : period.toString();
			String areaString = (area == null) ? "null" : area.toString();
			String transitionsString = (transitions == null) ? "null" : transitions.toString();
			String json = "{" +
					"\"id\":" + id + "," +
					"\"period\":" + periodString + "," +
					"\"triggerOnce\":" + triggerOnce + "," +
					"\"area\":" + areaString + "," +
					"\"transitions\":" + transitionsString + "," +
					"}";
			return json;
		}
	}

	static class RemoteLOIItemModel extends BaseRemoteGeoFencesModel.BaseItemModel {

		String loiType;
		Long radius;

		/**
		 * Unlike remote geofences, the area here is centered on the given location of interest.
		 * The center is its primary point, or a null point when none is known. A null radius
		 * selects the Area constructor without one; any loiType other than home or work gives
		 * null.
		 */
		@Nullable
		TriggerObject toTriggerObject(LOILocationOfInterest locationOfInterest) {

			TriggerObject.Type type;
			switch (loiType) {
				case "home":
					type = TriggerObject.Type.REMOTE_LOI_HOME;
					break;
				case "work":
					type = TriggerObject.Type.REMOTE_LOI_WORK;
					break;
				default:
					return null;
			}

			WeldaTor.GeoPoint geoPoint = null;
			if (locationOfInterest != null && locationOfInterest.getPrimary() != null) {
				geoPoint = new WeldaTor.GeoPoint(locationOfInterest.getPrimary().getLat(), locationOfInterest.getPrimary().getLng());
			}
			TriggerObject.Area triggerObjectArea = radius == null ? new TriggerObject.Area(type.name(), geoPoint)
					: new TriggerObject.Area(type.name(), geoPoint, radius);
			TriggerObject triggerObject = new TriggerObject.TriggerSimple(type.name(), type, id, TriggerRemoteLOIAdapter.RemoteLOITriggerListener.class.getName(),
					(period == null) ? null : period.toPeriod(), triggerObjectArea);

			for (BaseRemoteGeoFencesModel.TransitionModel remoteTransition : transitions) {
				TriggerObject.Transition transition = remoteTransition.toTriggerObjectTransition();
				if (transition != null) {
					transition.setTriggered(true);
					triggerObjectArea.addTransitions(transition);
				}
			}

			if (triggerObjectArea.getTransitions().isEmpty()) {
				return null;
			}

			return triggerObject;
		}

		@NonNull
		@Override
		public String toString() {
			String json = "{" +
					"\"id\":" + id + "," +
					"\"loiType\":" + loiType + "," +
					"\"radius\":" + radius + "," +
					"\"transitions\":" + transitions.toString() +
					"}";
			return json;
		}
	}

	static class RemoteLOITriggersModel extends BaseRemoteGeoFencesModel<RemoteLOIItemModel> {

		/**
		 * home items use homeLOI and work items use workLOI. Other types fall through the switch,
		 * and null results are dropped.
		 */
		ArrayList<TriggerObject> toTriggerObjects(LOILocationOfInterest homeLOI, LOILocationOfInterest workLOI) {

			ArrayList<TriggerObject> dataStructure = new ArrayList<>();
			for (RemoteLOIItemModel item : items) {
				TriggerObject triggerObject = null;
				switch (item.loiType) {
					case "home":
						triggerObject = item.toTriggerObject(homeLOI);
						break;
					case "work":
						triggerObject = item.toTriggerObject(workLOI);
						break;
				}
				if (triggerObject != null) {
					dataStructure.add(triggerObject);
				}
			}
			return dataStructure;
		}
	}

	/**
	 * The body of the geofence and LOI transition POSTs: the time, plus the transition type with
	 * its dwell time.
	 */
	static class TransitionToUploadModel implements ISerializable {
		String time;
		TransitionModel transition;

		TransitionToUploadModel(String time, TransitionModel transition) {
			this.time = time;
			this.transition = transition;
		}

		@NonNull
		@Override
		public String toString() {
			String json = "{" +
					"\"time\":" + time + "," +
					"\"transition\":" + transition.toString() +
					"}";
			return json;
		}

		static class TransitionModel implements ISerializable {
			String type;
			Long dwellTime;

			TransitionModel(String type, Long dwellTime) {
				this.type = type;
				this.dwellTime = dwellTime;
			}

			@NonNull
			@Override
			public String toString() {
				String json = "{" +
						"\"type\":" + type + "," +
						"\"dwellTime\":" + dwellTime +
						"}";
				return json;
			}
		}
	}

	/**
	 * An area whose circles sit in the properties of each feature; toCircularArea and
	 * SpaceSegmentModel.toGeoSpace both read them there.
	 */
	static class GUGeoJSONModel implements ISerializable {

		String type;
		ArrayList<FeaturesModel> features;

		@Nullable
		private TriggerObject.Area toCircularArea() {
			// only the first circle with a center of the first feature is used

			if (features != null && features.size() != 0) {
				if (features.get(0) != null) {
					if (features.get(0).properties != null) {
						if (features.get(0).properties.circles != null) {
							for (FeaturesModel.PropertiesModel.CirclesModel circle : features.get(0).properties.circles) {
								// Circles without a center are skipped, so a later circle in the
								// first feature can still be used; later features are never
								// checked.
								if (circle.center != null) {
									return new TriggerObject.Area(null,
											new WeldaTor.GeoPoint(circle.center.lat, circle.center.lng),
											circle.radius);
								}
							}
						}
					}
				}
			}
			return null;
		}

		@NonNull
		@Override
		public String toString() {
			String featuresString = (features == null) ? "null" : features.toString();
			String json = "{" +
					"\"type\":" + ((type == null) ? "null" : type) + "," +
					"\"features\":" + featuresString +
					"}";
			return json;
		}

		static class FeaturesModel implements ISerializable {

			String type;
			PropertiesModel properties;

			@NonNull
			@Override
			public String toString() {
				String propertiesString = (properties == null) ? "null" : properties.toString();
				String json = "{" +
						"\"type\":" + ((type == null) ? "null" : type) + "," +
						"\"properties\":" + propertiesString +
						"}";
				return json;
			}

			static class PropertiesModel implements ISerializable {

				String id;
				String category;
				String brand;
				ArrayList<CirclesModel> circles;

				@NonNull
				@Override
				public String toString() {
					String circlesString = (circles == null) ? "null" : circles.toString();
					String json = "{" +
							"\"id\":" + ((id == null) ? "null" : id) + "," +
							"\"category\":" + ((category == null) ? "null" : category) + "," +
							"\"brand\":" + ((brand == null) ? "null" : brand) + "," +
							"\"circles\":" + circlesString +
							"}";
					return json;
				}

				static class CirclesModel implements ISerializable {

					CenterModel center;
					double radius;

					@NonNull
					@Override
					public String toString() {
						String centerString = (center == null) ? "null" : center.toString();
						String json = "{" +
								"\"center\":" + centerString + "," +
								"\"radius\":" + radius +
								"}";
						return json;
					}

					static class CenterModel implements ISerializable {

						double lat;
						double lng;

						@NonNull
						@Override
						public String toString() {
							String json = "{" +
									"\"lat\":" + lat + "," +
									"\"lng\":" + lng +
									"}";
							return json;
						}
					}
				}

			}
		}
	}

	/**
	 * Absolute intervals plus an optional repeating pattern, both turned into UtilityRange values
	 * in seconds since the epoch. toPeriod is the entry point; it passes an anchor time to
	 * parsePeriodicity, which shifts the sub-intervals by it.
	 */
	static class TimeSegmentModel implements ISerializable {

		private static final String DEFAULT_FROM_DATE_VALUE = "2000-01-01T00:00:00Z";
		private static final String DEFAULT_TO_DATE_VALUE = "4000-01-01T00:00:00Z";

		ArrayList<TimeIntervalModel> intervals;
		PeriodicityModel periodicity;

		// re-aligns a day-of-week index with the week of the Unix timestamp
		private long getDayAlignedWithUnixTimestamp(Long unalignedDay) {
			// The result is 1..7 for non-negative input: 0 gives 4, 3 gives 7, 4 gives 1 and 6
			// gives 3.
			return (unalignedDay + 3) % 7 + 1;
		}

		/**
		 * Returns Double.MAX_VALUE when no start parses; toPeriod casts it to long, which
		 * saturates to Long.MAX_VALUE. Unlike parseIntervals, this leaves the models unchanged.
		 */
		private double getIntervalsMinFromSeconds() {
			double minFromSeconds = Double.MAX_VALUE;
			for (TimeIntervalModel interval : intervals) {
				if (interval == null) {
					continue;
				}
				// An open start counts from the default start date, as parseIntervals reads it.
				TimeIntervalModel.DateItemModel from = interval.from;
				if (from == null || from.absolute == null) {
					from = new TimeIntervalModel.DateItemModel();
					from.absolute = DEFAULT_FROM_DATE_VALUE;
				}
				Date fromDate = from.toUTCDate();
				if (fromDate != null) {
					minFromSeconds = Math.min(minFromSeconds, TimeUnit.MILLISECONDS.toSeconds(fromDate.getTime()));
				}
			}
			return minFromSeconds;
		}

		@NonNull
		@Override
		public String toString() {
			String intervalsString = (intervals == null) ? "null" : intervals.toString();
			String periodicityString = (periodicity == null) ? "null" : periodicity.toString();
			String json = "{" +
					"\"intervals\":" + intervalsString + "," +
					"\"periodicity\":" + periodicityString +
					"}";
			return json;
		}

		/**
		 * Returns null only when intervals is null; otherwise it returns an Intervals, possibly
		 * empty. A from or to whose absolute is null is set to null in the model itself, then
		 * replaced by the default bound. An interval whose bound fails to parse is dropped.
		 */
		UtilityRange.Intervals parseIntervals() {
			if (intervals == null) return null;

			UtilityRange.Intervals result = new UtilityRange.Intervals();
			for (TimeIntervalModel interval : intervals) {

				if (interval == null) {
					continue;
				}

				if (interval.from != null && interval.from.absolute == null) {
					interval.from = null;
				}
				if (interval.to != null && interval.to.absolute == null) {
					interval.to = null;
				}
				// Both sides open would mean no bound at all, so the interval is skipped rather
				// than covering all time.
				if (interval.from == null && interval.to == null) {
					continue;
				}

				// The literal 'Z' plus the UTC zone makes every timestamp read as UTC; text in
				// another form fails to parse, and the interval is dropped.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));

				Long fromSeconds = null;
				Long toSeconds = null;
				try {
					Date fromDate = format.parse((interval.from == null) ? DEFAULT_FROM_DATE_VALUE : interval.from.absolute);
					Date toDate = format.parse((interval.to == null) ? DEFAULT_TO_DATE_VALUE : interval.to.absolute);
					if (fromDate != null) {
						fromSeconds = TimeUnit.MILLISECONDS.toSeconds(fromDate.getTime());
					}
					if (toDate != null) {
						toSeconds = TimeUnit.MILLISECONDS.toSeconds(toDate.getTime());
					}
				}
				catch (Throwable ignored) {
				}

				if (fromSeconds != null && toSeconds != null) {
					result.append(new UtilityRange.Interval(new UtilityRange.Duration(fromSeconds.longValue()),
							new UtilityRange.Duration(toSeconds.longValue())));
				}
			}
			return result;
		}

		/**
		 * Turns the period and each sub-interval into seconds and shifts them by startDateSeconds
		 * modulo the period. A week counts as 7 days and a month as 28. An unknown or missing unit
		 * leaves periodSeconds null, so every sub-interval is skipped and the result is null. The
		 * result is also null when no sub-interval survives.
		 */
		UtilityRange.PeriodicInterval parsePeriodicity(long startDateSeconds) {
			if (periodicity == null) return null;

			UtilityRange.PeriodicInterval periodicInterval = null;
			if (periodicity.periodDuration != null && periodicity.subIntervals != null) {

				Long periodSeconds = null;
				if (periodicity.periodDuration.unit != null && periodicity.periodDuration.count != null) {
					switch (periodicity.periodDuration.unit) {
						case "minute":
							periodSeconds = TimeUnit.MINUTES.toSeconds(periodicity.periodDuration.count);
							break;
						case "day":
							periodSeconds = TimeUnit.DAYS.toSeconds(periodicity.periodDuration.count);
							break;
						case "hour":
							periodSeconds = TimeUnit.HOURS.toSeconds(periodicity.periodDuration.count);
							break;
						case "week":
							periodSeconds = TimeUnit.DAYS.toSeconds(periodicity.periodDuration.count) * 7;
							break;
						case "month":
							periodSeconds = TimeUnit.DAYS.toSeconds(periodicity.periodDuration.count) * 7 * 4;
							break;
					}
				}

				UtilityRange.Intervals subIntervals = null;
				for (PeriodicityModel.SubIntervalModel subInterval : periodicity.subIntervals) {

					if (subInterval == null || subInterval.start == null || subInterval.end == null
							|| subInterval.unit == null || periodSeconds == null) {
						continue;
					}

					long startSeconds;
					long endSeconds;
					switch (subInterval.unit) {
						case "minute":
							startSeconds = TimeUnit.MINUTES.toSeconds(subInterval.start);
							endSeconds = TimeUnit.MINUTES.toSeconds(subInterval.end);
							break;
						case "day":
							// Day indices go through getDayAlignedWithUnixTimestamp first: start 0
							// becomes day 4, which is 345,600 s.
							startSeconds = TimeUnit.DAYS.toSeconds(getDayAlignedWithUnixTimestamp(subInterval.start));
							endSeconds = TimeUnit.DAYS.toSeconds(getDayAlignedWithUnixTimestamp(subInterval.end));
							break;
						case "hour":
							startSeconds = TimeUnit.HOURS.toSeconds(subInterval.start);
							endSeconds = TimeUnit.HOURS.toSeconds(subInterval.end);
							break;
						case "week":
							startSeconds = TimeUnit.DAYS.toSeconds(subInterval.start) * 7;
							endSeconds = TimeUnit.DAYS.toSeconds(subInterval.end) * 7;
							break;
						case "month":
							startSeconds = TimeUnit.DAYS.toSeconds(subInterval.start) * 7 * 4;
							endSeconds = TimeUnit.DAYS.toSeconds(subInterval.end) * 7 * 4;
							break;
						default:
							continue;
					}

					if (subIntervals == null) {
						subIntervals = new UtilityRange.Intervals();
					}

					// shift the sub-interval so that it is relative to the start date
					long offset = startDateSeconds % periodSeconds;
					long relativeStart = startSeconds - offset;
					long relativeEnd = endSeconds - offset;
					// Example with a day period (86,400 s) and startDateSeconds 90,000, giving
					// offset 3,600. Hours 2..5 are 7,200..18,000 s and shift to 3,600..14,400.
					// That lies inside the period, so the interval is appended as is.
					if (relativeStart >= 0 && relativeEnd <= periodSeconds) {
						subIntervals.append(new UtilityRange.Interval(new UtilityRange.Duration(relativeStart),
								new UtilityRange.Duration(relativeEnd)));
						continue;
					}

					// the shifted sub-interval wraps around the period, so it is split in two
					long wrappedStart = (periodSeconds - offset + startSeconds) % periodSeconds;
					long wrappedEnd = (periodSeconds - offset + endSeconds) % periodSeconds;
					UtilityRange.Interval firstPart = new UtilityRange.Interval(new UtilityRange.Duration(wrappedStart),
							new UtilityRange.Duration(periodSeconds - 1));
					UtilityRange.Interval secondPart = new UtilityRange.Interval(new UtilityRange.Duration(0L),
							new UtilityRange.Duration(wrappedEnd));
					subIntervals.append(firstPart);
					subIntervals.append(secondPart);
				}

				if (periodSeconds != null && subIntervals != null) {
					periodicInterval = new UtilityRange.PeriodicInterval(new UtilityRange.Duration(periodSeconds.longValue()), subIntervals);
				}
			}
			return periodicInterval;
		}

		/**
		 * Returns null when neither the absolute intervals nor the periodicity give anything. With
		 * intervals present, the pattern is anchored at the earliest start that parses, or at
		 * Long.MAX_VALUE if none does.
		 */
		UtilityRange.Period toPeriod() {
			// Without absolute intervals, the periodicity is anchored at the time returned by
			// TimeFormatter.toAdjustedMillis(0L), converted to seconds.
			long startDateSeconds = (intervals == null)
					? TimeUnit.MILLISECONDS.toSeconds(TimeFormatter.toAdjustedMillis(0L))
					: (long) getIntervalsMinFromSeconds();
			UtilityRange.Intervals parsedIntervals = parseIntervals();
			UtilityRange.PeriodicInterval periodicInterval = parsePeriodicity(startDateSeconds);
			if (parsedIntervals == null && periodicInterval == null) {
				return null;
			}
			return new UtilityRange.Period(parsedIntervals, periodicInterval);
		}

		static class PeriodicityModel implements ISerializable {
			PeriodDurationModel periodDuration;
			ArrayList<SubIntervalModel> subIntervals;

			@NonNull
			@Override
			public String toString() {
				String periodDurationString = (periodDuration == null) ? "null" : periodDuration.toString();
				String subIntervalsString = (subIntervals == null) ? "null" : subIntervals.toString();
				String json = "{" +
						"\"periodDuration\":" + periodDurationString + "," +
						"\"subIntervals\":" + subIntervalsString +
						"}";
				return json;
			}

			static class PeriodDurationModel implements ISerializable {
				String unit;
				Long count;

				@NonNull
				@Override
				public String toString() {
					String json = "{" +
							"\"unit\":" + ((unit == null) ? "null" : unit) + "," +
							"\"count\":" + ((count == null) ? "null" : count.toString()) +
							"}";
					return json;
				}
			}

			static class SubIntervalModel implements ISerializable {
				Long start;
				Long end;
				String unit;

				@NonNull
				@Override
				public String toString() {
					String json = "{" +
							"\"start\":" + ((start == null) ? "null" : start.toString()) + "," +
							"\"end\":" + ((end == null) ? "null" : end.toString()) + "," +
							"\"unit\":" + ((unit == null) ? "null" : unit) +
							"}";
					return json;
				}
			}
		}

		static class TimeIntervalModel implements ISerializable {
			DateItemModel from;
			DateItemModel to;

			@NonNull
			@Override
			public String toString() {
				String fromString = (from == null) ? "null" : from.toString();
				String toString = (to == null) ? "null" : to.toString();
				String json = "{" +
						"\"from\":" + fromString + "," +
						"\"to\":" + toString +
						"}";
				return json;
			}

			static class DateItemModel implements ISerializable {
				String absolute;

				@NonNull
				@Override
				public String toString() {
					return "{\"absolute\":" + absolute + "}";
				}

				/**
				 * Returns null on a ParseException; a value with fractional seconds does not match
				 * the pattern and gives null.
				 */
				@Nullable
				Date toUTCDate() {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					try {
						return format.parse(absolute);
					}
					catch (ParseException e) {
						return null;
					}
				}
			}
		}
	}

	static class AttributeDefinitionListModel implements ISerializable {
		ArrayList<AttributeDefinitionModel> items;

		/**
		 * Items that are null or have no tags are skipped entirely, and a missing minScore becomes
		 * 0. Tags with a score filter carry its min and max; the others use the three-argument
		 * form. Returns an empty set when items is null.
		 */
		Set<AttributeManager.AttributeDefinition> extractBusinessView() {

			final Set<AttributeManager.AttributeDefinition> set = new ArraySet<>();
			if(items != null) {

				for (AttributeDefinitionModel item : items) {

					if(item == null) {
						continue;
					}
					
					if (item.tags == null) {
						continue;
					}

					AttributeManager.AttributeDefinition attributeDefinition =
							new AttributeManager.AttributeDefinition(
									item.id,
									item.name,
									item.timeWindow,
									(item.minScore == null) ? 0 : item.minScore
							);

					for (AttributeDefinitionModel.AttributeDefinitionTagModel tag : item.tags) {

						if(tag == null) {
							continue;
						}
						
						if (tag.scoreFilter == null) {
							attributeDefinition.addTag(new AttributeManager.AttributeDefinition.Tag(tag.id, tag.name, tag.weight));
						}
						else {
							attributeDefinition.addTag(new AttributeManager.AttributeDefinition.Tag(tag.id,
									tag.name,
									tag.weight,
									tag.scoreFilter.min,
									tag.scoreFilter.max));
						}
					}

					set.add(attributeDefinition);
				}
			}
			return set;
		}

		static class AttributeDefinitionModel implements ISerializable {
			String id;
			String name;
			long timeWindow;
			Double minScore;
			ArrayList<AttributeDefinitionTagModel> tags;

			static class AttributeDefinitionTagModel implements ISerializable {
				String id;
				String name;
				double weight;
				AttributeDefinitionScoreFilterModel scoreFilter;
			}

			static class AttributeDefinitionScoreFilterModel implements ISerializable {
				long min;
				long max;
			}
		}
	}

	static class CensusSectionListModel implements ISerializable {
		ArrayList<CensusSectionModel> items;

		static class CensusSectionModel implements ISerializable {
			long id;
			ArrayList<PropertyModel> properties;

			/**
			 * Copies each name and value pair onto a section with the same id.
			 */
			TagManager.HomeBasedTag.CensusSection extractBusinessView() {
				TagManager.HomeBasedTag.CensusSection result = new TagManager.HomeBasedTag.CensusSection(id);
				for (PropertyModel property : properties) {
					result.addProperty(property.name, property.value);
				}
				return result;
			}
		}

		static class PropertyModel implements ISerializable {
			String name;
			double value;
		}
	}

	static class TagListModel implements ISerializable {
		ArrayList<TagModel> items;

		<T extends TagManager.TagDefinition> Set<T> extractBusinessView(Class<T> clazz) {
			// Builds one tag per item by reflection, so clazz needs an accessible no-argument
			// constructor. Each item gets the current time in seconds as its download time. An
			// exception from any step, such as a missing nested object that a branch reads, is
			// caught below.
			Set<T> set = new ArraySet<>();
			if (items == null) return set;
			for (TagModel item : items) {

				try {
					T t = clazz.newInstance();
					t.id = item.id;
					t.name = item.name;
					t.type = item.type;
					t.downloadDateSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

					// Which blocks run depends on the runtime class of clazz, not on item.type,
					// and one class can match more than one instanceof.
					if (t instanceof TagManager.HomeBasedTag) {
						((TagManager.HomeBasedTag) t).homeBasedProperty =
								new TagManager.HomeBasedTag.HomeBasedProperty(item.homeBased.censusProperty, item.homeBased.comparisonValue, item.homeBased.comparisonOperator);
					}

					if (t instanceof TagManager.VisitBasedTag) {
						UtilitySpace.GeoSpace segmentSpace = (item.visitBased.visitSelection.space == null) ? null : item.visitBased.visitSelection.space.toGeoSpace();
						UtilityRange.ValidityPeriod segmentTime = (item.visitBased.visitSelection.time == null) ? null : item.visitBased.visitSelection.time.toValidityPeriod();
						UtilityRange.Intervals intervals = (item.visitBased.visitSelection.duration == null) ? null : item.visitBased.visitSelection.duration.toIntervals();
						((TagManager.VisitBasedTag) t).scoreParameters =
								new TagManager.TagDefinition.ScoreParameters(item.visitBased.scoreParameters.minScore,
										(item.visitBased.scoreParameters.frequency == null) ? null : item.visitBased.scoreParameters.frequency.toScoreParameter(),
										(item.visitBased.scoreParameters.shareOfTime == null) ? null : item.visitBased.scoreParameters.shareOfTime.toScoreParameter());
						((TagManager.VisitBasedTag) t).visitSelection =
								new TagManager.TagDefinition.VisitSelection(segmentSpace,
										intervals,
										segmentTime,
										null,
										null);
						((TagManager.VisitBasedTag) t).observationWindowSeconds = TimeUnit.DAYS.toSeconds(item.visitBased.observationWindowDays);
					}

					if (t instanceof TagManager.BehaviouralBasedTag) {
						((TagManager.BehaviouralBasedTag) t).behaviouralType = item.getBehaviouralType();

						// For behavioural tags, item.type chooses which property is filled. A
						// missing sub-object breaks out of the switch, leaving that property
						// unset, but the tag is still added.
						switch (item.type) {
							case "distanceBetweenLOIBased":
								if (item.distanceBetweenLOIBased == null) break;
								((TagManager.BehaviouralBasedTag) t).distanceBetweenLOIProperty =
										new TagManager.BehaviouralBasedTag.DistanceBetweenLOIProperty(item.distanceBetweenLOIBased.referenceLOITypeToLOITimeFrameType("from"),
												item.distanceBetweenLOIBased.referenceLOITypeToLOITimeFrameType("to"),
												(item.distanceBetweenLOIBased.distanceRange.toInterval() == null) ? null : item.distanceBetweenLOIBased.distanceRange.toInterval());
								break;
							case "LOIVisitBased":
								if (item.LOIVisitBased == null) break;
								if (item.LOIVisitBased.visitSelection == null) break;
								if (item.LOIVisitBased.scoreParameters == null) break;
								UtilitySpace.GeoSpace s = (item.LOIVisitBased.visitSelection.space == null) ? null : item.LOIVisitBased.visitSelection.space.toGeoSpace();
								UtilityRange.ValidityPeriod t1 = (item.LOIVisitBased.visitSelection.time == null) ? null : item.LOIVisitBased.visitSelection.time.toValidityPeriod();
								UtilityRange.Intervals d = (item.LOIVisitBased.visitSelection.duration == null) ? null : item.LOIVisitBased.visitSelection.duration.toIntervals();
								UtilityRange.Intervals dh = (item.LOIVisitBased.visitSelection.distanceFromHome == null) ? null : item.LOIVisitBased.visitSelection.distanceFromHome.toIntervals();
								UtilityRange.Intervals dw = (item.LOIVisitBased.visitSelection.distanceFromWork == null) ? null : item.LOIVisitBased.visitSelection.distanceFromWork.toIntervals();
								((TagManager.BehaviouralBasedTag) t).loiVisitBasedProperty =
										new TagManager.BehaviouralBasedTag.LOIVisitBasedProperty(TimeUnit.DAYS.toSeconds(item.LOIVisitBased.observationWindowDays),
												new TagManager.TagDefinition.VisitSelection(s, d, t1, dh, dw),
												new TagManager.TagDefinition.ScoreParameters(item.LOIVisitBased.scoreParameters.minScore,
														(item.LOIVisitBased.scoreParameters.frequency == null) ? null : item.LOIVisitBased.scoreParameters.frequency.toScoreParameter(),
														(item.LOIVisitBased.scoreParameters.shareOfTime == null) ? null : item.LOIVisitBased.scoreParameters.shareOfTime.toScoreParameter()));
								break;
						}
					}

					// The instance joins the set only after all its fields are filled, so an item
					// whose later step throws is left out.
					set.add(t);
				}
				catch (Throwable throwable) {
					Logger.error("API", "Error occurred during creation of tag instance: " + throwable.getMessage());
				}

			}
			return set;
		}

		static class TagModel implements ISerializable {
			String id;
			String name;
			String type;
			VisitBasedModel visitBased;
			HomeBasedModel homeBased;
			LOIDistanceBasedModel distanceBetweenLOIBased;
			LOIVisitBasedModel LOIVisitBased;

			/**
			 * Echoes the type string for the two behavioural types only; any other type gives
			 * null.
			 */
			String getBehaviouralType() {
				switch (type) {
					case "distanceBetweenLOIBased":
						return "distanceBetweenLOIBased";
					case "LOIVisitBased":
						return "LOIVisitBased";
					default:
						return null;
				}
			}

			static class LOIVisitBasedModel implements ISerializable {
				long observationWindowDays;
				VisitSelectionModel visitSelection;
				ScoreParametersModel scoreParameters;
			}

			static class LOIDistanceBasedModel implements ISerializable {
				String fromLOI;
				String toLOI;
				IntervalModel distanceRange;

				/**
				 * The argument chooses the field: from reads fromLOI and to reads toLOI. home and
				 * work map to the LOITimeFrame type; any other value, a null field or another
				 * argument gives null.
				 */
				LOITimeFrame.Type referenceLOITypeToLOITimeFrameType(String from) {

					if (from.equals("from")) {
						if (fromLOI == null) {
							return null;
						}
						else {
							switch (fromLOI) {
								case "home":
									return LOITimeFrame.Type.HOME;
								case "work":
									return LOITimeFrame.Type.WORK;
							}
						}
					}

					if (from.equals("to")) {
						if (toLOI == null) {
							return null;
						}
						else {
							switch (toLOI) {
								case "home":
									return LOITimeFrame.Type.HOME;
								case "work":
									return LOITimeFrame.Type.WORK;
							}
						}
					}

					return null;
				}
			}

			static class VisitBasedModel implements ISerializable {
				long observationWindowDays;
				VisitSelectionModel visitSelection;
				ScoreParametersModel scoreParameters;
			}

			static class HomeBasedModel implements ISerializable {
				String censusProperty;
				long comparisonValue;
				String comparisonOperator;
			}

			static class ScoreParametersModel implements ISerializable {
				double minScore;
				ScoreParameterModel frequency;
				ScoreParameterModel shareOfTime;

				static class ScoreParameterModel implements ISerializable {
					double weight;
					String function;
					FunctionsModel.A A;
					FunctionsModel.B B;

					/**
					 * Maps function A to functionA and B to functionB, and anything else to a null
					 * name. A missing maxScoreValue becomes 0, while minValue and maxValue pass
					 * through as given.
					 */
					@Nullable
					TagManager.TagDefinition.ScoreParameters.ScoreParameter toScoreParameter() {
						String f = null;
						switch (function) {
							case "A":
								f = "functionA";
								break;
							case "B":
								f = "functionB";
								break;
						}
						return new TagManager.TagDefinition.ScoreParameters.ScoreParameter(weight,
								f,
								(A == null) ? null : new TagManager.TagDefinition.ScoreParameters.Functions.A(A.minValue, A.maxValue, (A.maxScoreValue == null) ? 0 : A.maxScoreValue),
								(B == null) ? null : new TagManager.TagDefinition.ScoreParameters.Functions.B(B.minValue, B.maxValue, (B.maxScoreValue == null) ? 0 : B.maxScoreValue));
					}

					static class FunctionsModel implements ISerializable {
						static class A implements ISerializable {
							Double minValue;
							Double maxValue;
							Double maxScoreValue;
						}

						static class B implements ISerializable {
							Double minValue;
							Double maxValue;
							Double maxScoreValue;
						}
					}
				}
			}
		}
	}

	/**
	 * Filters for the visits a tag considers: duration and distances from home and work as numeric
	 * intervals, an area, and time segments.
	 */
	static class VisitSelectionModel implements ISerializable {
		NumberSegmentModel duration;
		SpaceSegmentModel space;
		TimeSegmentModel time;
		NumberSegmentModel distanceFromHome;
		NumberSegmentModel distanceFromWork;

		@NonNull
		@Override
		public String toString() {
			String durationString = (duration == null) ? "null" : duration.toString();
			String spaceString = (space == null) ? "null" : space.toString();
			String timeString = (time == null) ? "null" : time.toString();
			String distanceFromHomeString = (distanceFromHome == null) ? "null" : distanceFromHome.toString();
			String distanceFromWorkString = (distanceFromWork == null) ? "null" : distanceFromWork.toString();
			String json = "{" +
					"\"duration\":" + durationString + "," +
					"\"space\":" + spaceString + "," +
					"\"time\":" + timeString + "," +
					"\"distanceFromHome\":" + distanceFromHomeString + "," +
					"\"distanceFromWork\":" + distanceFromWorkString +
					"}";
			return json;
		}

		static class SpaceSegmentModel implements ISerializable {

			static class InsideOperatorModel implements ISerializable {
				GUGeoJSONModel explicitArea;

				@NonNull
				@Override
				public String toString() {
					String explicitAreaString = (explicitArea == null) ? "null" : explicitArea.toString();
					String json = "{" +
							"\"explicitArea\":" + explicitAreaString +
							"}";
					return json;
				}
			}

			InsideOperatorModel inside;

			@NonNull
			@Override
			public String toString() {
				String insideString = (inside == null) ? "null" : inside.toString();
				String json = "{" +
						"\"inside\":" + insideString +
						"}";
				return json;
			}

			/**
			 * Returns null if inside, its area or the features are missing. Null features,
			 * features without circles and circles without a center are skipped. A feature whose
			 * circles all lack a center is still added, with an empty circle set.
			 */
			UtilitySpace.GeoSpace toGeoSpace() {
				if (inside == null) return null;
				if (inside.explicitArea == null) return null;
				if (inside.explicitArea.features == null) return null;

				final ArraySet<UtilitySpace.GeoSpace.Feature> features = new ArraySet<>();

				for (GUGeoJSONModel.FeaturesModel feature : inside.explicitArea.features) {

					if (feature == null) {
						continue;
					}

					if (feature.properties == null || feature.properties.circles == null) {
						continue;
					}

					final ArraySet<UtilitySpace.GeoSpace.Circle> circles = new ArraySet<>();
					for (GUGeoJSONModel.FeaturesModel.PropertiesModel.CirclesModel circle : feature.properties.circles) {

						if (circle.center == null) {
							continue;
						}

						UtilitySpace.GeoSpace.Center center = new UtilitySpace.GeoSpace.Center
								(circle.center.lat, circle.center.lng);
						UtilitySpace.GeoSpace.Circle c =
								new UtilitySpace.GeoSpace.Circle(center, circle.radius);
						circles.add(c);
					}

					UtilitySpace.GeoSpace.Feature f = new UtilitySpace.GeoSpace.Feature(circles);
					features.add(f);
				}

				return new UtilitySpace.GeoSpace(features);
			}
		}

		/**
		 * This nested class shadows ApiClient.TimeSegmentModel inside VisitSelectionModel, which
		 * is why the fields below name the outer type in full.
		 */
		static class TimeSegmentModel implements ISerializable {

			ApiClient.TimeSegmentModel start;
			ApiClient.TimeSegmentModel end;
			ApiClient.TimeSegmentModel inside;
			ApiClient.TimeSegmentModel intersect;

			@NonNull
			@Override
			public String toString() {
				String startString = (start == null) ? "null" : start.toString();
				String endString = (end == null) ? "null" : end.toString();
				String insideString = (inside == null) ? "null" : inside.toString();
				String intersectString = (intersect == null) ? "null" : intersect.toString();
				String json = "{" +
						"\"start\":" + startString + "," +
						"\"end\":" + endString + "," +
						"\"inside\":" + insideString + "," +
						"\"intersect\":" + intersectString +
						"}";
				return json;
			}

			/**
			 * Each of the four segments is converted on its own; the result is null only when all
			 * four give null.
			 */
			@Nullable
			UtilityRange.ValidityPeriod toValidityPeriod() {
				UtilityRange.Period spo = (start == null) ? null : start.toPeriod();
				UtilityRange.Period epo = (end == null) ? null : end.toPeriod();
				UtilityRange.Period ipo = (inside == null) ? null : inside.toPeriod();
				UtilityRange.Period iso = (intersect == null) ? null : intersect.toPeriod();
				if (spo == null && epo == null && ipo == null && iso == null) {
					return null;
				}
				else {
					return new UtilityRange.ValidityPeriod(spo, epo, ipo, iso);
				}
			}

		}

		static class NumberSegmentModel implements ISerializable {

			static class InsideOperatorModel implements ISerializable {
				ArrayList<IntervalModel> intervals;

				@NonNull
				@Override
				public String toString() {
					Gson gson = new Gson();
					String intervalsString = (intervals == null) ? "null" : gson.toJson(intervals);
					String json = "{" +
							"\"intervals\":" + intervalsString +
							"}";
					return json;
				}
			}

			InsideOperatorModel inside;

			@NonNull
			@Override
			public String toString() {
				String insideString = (inside == null) ? "null" : inside.toString();
				String json = "{" +
						"\"inside\":" + insideString +
						"}";
				return json;
			}

			/**
			 * Returns null when inside or its list is missing; otherwise one interval per entry,
			 * with open ends filled by IntervalModel.toInterval.
			 */
			@Nullable
			UtilityRange.Intervals toIntervals() {
				if (inside == null) return null;
				if (inside.intervals == null) return null;

				final UtilityRange.Intervals intervals = new UtilityRange.Intervals();

				for (IntervalModel interval : inside.intervals) {
					intervals.append(interval.toInterval());
				}

				return intervals;
			}
		}
	}

	static class IntervalModel implements ISerializable {

		Long from;
		Long to;

		@NonNull
		@Override
		public String toString() {
			String fromString = (from == null) ? "null" : from.toString();
			String toString = (to == null) ? "null" : to.toString();
			String json = "{" +
					"\"from\":" + fromString + "," +
					"\"to\":" + toString +
					"}";
			return json;
		}

		/**
		 * Open ends: a missing from becomes 0, and a missing to becomes Long.MAX_VALUE as a
		 * double. For example, from 100 with no to gives 100..9.223372036854776E18.
		 */
		UtilityRange.Interval toInterval() {
			UtilityRange.Duration f = new UtilityRange.Duration((from == null) ? 0.0 : (double) from.longValue());
			UtilityRange.Duration t = new UtilityRange.Duration((to == null) ? (double) Long.MAX_VALUE : (double) to.longValue());
			return new UtilityRange.Interval(f, t);
		}
	}

	/**
	 * An item in the body of ICustomApi.postPositions; Gson writes customData as a JSON object.
	 */
	static class PositionForCustom implements ISerializable {
		Location location;
		Map<String, Object> customData;
		String deviceId;

		static class Location implements ISerializable {
			double latitude;
			double longitude;
			double accuracy;
			long time;
		}
	}


	/**
	 * Returned by getPositions, which pages by numeric offset and limit.
	 */
	static class Page<T> implements ISerializable{
		PagingInfo paging;
		T[] items;

		static class PagingInfo implements ISerializable {
			int offset;
			int limit;
			int total;
			boolean hasMore;
		}



	}
	/**
	 * Returned by getGroups; paging.next.offset is a string, matching the String offset parameter
	 * of that call.
	 */
	static  class NewPage<T> implements ISerializable {
		PagingInfo paging;
		T[] items;

		static class PagingInfo implements ISerializable {
			PageInfo next;

			static class PageInfo implements ISerializable {
				String offset;
			}
		}
	}

	static class GroupModel implements ISerializable{
		String id;
		String name;
		String description;
		String[] labels;
	}


	static class BlockItem extends RemoteResource {
		private boolean isLast;

		boolean isLast() {
			return isLast;
		}

		void setIsLast(boolean last) {
			isLast = last;
		}
	}

	/**
	 * Object to be sent to track the acceptances or refusals of the user with respect to the privacy policy states
	 */
	static class UserTrackedActivityModel implements ISerializable {

		/**
		 * Gson skips static fields, so this constant is sent only through the flowVersion field
		 * the constructor copies it into.
		 */
		static final transient int FLOW_VERSION = 0;

		@SuppressWarnings("unused")
		static class ActionModel implements ISerializable {
			static final transient int TERMS_AND_CONDITIONS_BUTTON_CLICK_ID = 0;
			static final transient int MORE_INFO_BUTTON_CLICK_ID = 1;
			static final transient int BACK_BUTTON_CLICK_ID = 2;
			static final transient int ACCEPT_BUTTON_CLICK_ID = 3;
			static final transient int SAVE_BUTTON_CLICK_ID = 4;
			static final transient int CUSTOMIZATION_AND_TARGETING_SWITCH_ON = 5;
			static final transient int CUSTOMIZATION_AND_TARGETING_SWITCH_OFF = 6;
			static final transient int ANALYSIS_SWITCH_ON = 7;
			static final transient int ANALYSIS_SWITCH_OFF = 8;

			int id;
			long timestamp;

			/**
			 * The timestamp is the wall-clock time in ms when the action object is created.
			 */
			ActionModel(int id) {
				this.id = id;
				this.timestamp = System.currentTimeMillis();
			}
		}

		@SuppressWarnings("unused")
		static class ViewModel implements ISerializable {
			static final transient int PRIVACY_VIEW_ID = 0;
			static final transient int CONSENTS_VIEW_ID = 1;

			int id;
			long startedAt;
			long endedAt;
			ArrayList<ActionModel> actions;

			/**
			 * startedAt is set now, and endedAt is left at 0 here.
			 */
			ViewModel(int id) {
				this.id = id;
				this.startedAt = System.currentTimeMillis();
				this.actions = new ArrayList<>();
			}
		}

		int flowVersion;
		DeviceModel device;
		int entryPointId;
		long startedAt;
		long endedAt;
		ArrayList<ViewModel> views;

		@SuppressWarnings("unused")
		static class DeviceModel implements ISerializable {
			String id;
			String appName;
			String appVersion;

			DeviceModel(String id, String appName, String appVersion) {
				this.id = id;
				this.appName = appName;
				this.appVersion = appVersion;
			}
		}

		/**
		 * If the package lookup fails, appName and appVersion stay the literal text null. The
		 * device id comes from the WeldaTor instance for this context; startedAt is now and
		 * endedAt is left at 0.
		 */
		UserTrackedActivityModel(Context context, int entryPointID) {
			String packageName = "null";
			String appVersionName = "null";
			try {
				PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
				packageName = packageInfo.packageName;
				appVersionName = packageInfo.versionName;
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			this.flowVersion = FLOW_VERSION;
			this.device = new DeviceModel(WeldaTor.getInstance(context).getDeviceId(), packageName, appVersionName);
			this.entryPointId = entryPointID;
			this.startedAt = System.currentTimeMillis();
			this.views = new ArrayList<>();
		}
	}
}
