/*
 * Sends login and password-reset requests to a member portal as form-encoded POSTs with OkHttp and
 * reports the outcome to the listener, which it casts to LoginFragment. login and resetPassword
 * build a call and enqueue it. The callbacks pass each response to handleAuthResponse or
 * handleResetResponse, which parse a JSON body carrying a status field. One OkHttpClient is made
 * on the first request and reused afterwards. Success is posted with runOnUiThread, while errors
 * go straight to the fragment's error methods from the OkHttp callback thread.
 */
package app.login;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import http.FormEncoding;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PortalClient {

    /**
     * Has no methods; every use below casts it to LoginFragment, so another implementation fails
     * with ClassCastException when a result arrives.
     */
    public interface ResultListener {
    }

    public ResultListener callback;
    public OkHttpClient client = null;


    public PortalClient(ResultListener callback) {
        this.callback = callback;
    }

    /**
     * Copies the scheme and host of the built-in base URL into a new builder, appends the base
     * path and then path, and removes segment 0. Returns null only if the base URL fails to parse,
     * and callers treat that as a failed request.
     */
    public final HttpUrl.Builder buildMembersUrl(String path)
    {
        HttpUrl baseUrl = HttpUrl.parse("https://portal.service.example/api/v1/members");
        if(baseUrl == null){
            return null;
        }
        HttpUrl.Builder urlBuild = new HttpUrl.Builder();
        urlBuild.scheme(baseUrl.scheme());
        urlBuild.host(baseUrl.host());
        urlBuild.addPathSegments(baseUrl.encodedPath());
        urlBuild.addPathSegments(path);
        // drop the first path segment, but always keep at least one (empty) segment
        urlBuild.removePathSegment(0);
        return urlBuild;
    }

    public final Call requestPasswordReset(String email)
    {
        // A null builder makes this method return null, and resetPassword then shows a generic
        // reset error.
        HttpUrl.Builder urlBuild = this.buildMembersUrl("mobilepasswordreset/");
        if(urlBuild == null){
            return null;
        }

        HttpUrl url = urlBuild.build();

        Request.Builder request = new Request.Builder();
        request.url(url);
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // Thrown before any encoding; resetPassword catches it and reports a reset error.
        if (email == null) {
            throw new NullPointerException("value == null");
        }
        // Name and value get the same escape set and flags; the two lists stay parallel, so index
        // 0 in each forms the single field.
        names.add(FormEncoding.canonicalize("email", " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, true, null));
        values.add(FormEncoding.canonicalize(email, " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, true, null));

        FormBody formBody = FormEncoding.formBody(names, values);

        request.method("POST", formBody);


        Request post = request.build();
        // The client is created lazily on the first call and shared by both request methods.
        if (null == client) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            client = builder.build();
        }

        return client.newCall(post);
    }

    public final Call requestAuth(String username, String password)
    {
        HttpUrl.Builder urlBuild = this.buildMembersUrl("mobileauth/");
        if(urlBuild == null){
            return null;
        }

        HttpUrl url = urlBuild.build();

        Request.Builder request = new Request.Builder();
        request.url(url);
        FormBody.Builder formData = new FormBody.Builder();
        // Here FormBody.Builder encodes the values itself, unlike the reset request, which
        // pre-encodes through FormEncoding.
        formData.add("username", username);
        formData.add("password", password);

        FormBody formBody = formData.build();

        request.method("POST", formBody);


        Request post = request.build();
        if (null == client) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            client = builder.build();
        }

        return client.newCall(post);
    }

    /**
     * Returns before any result, because the call is enqueued. A null call or a transport failure
     * shows a generic login error. An exception thrown while building the call is only printed.
     */
    public void login(String username, String password) {
        try {
            Call call = requestAuth(username, password);
            if(call == null) {
                if (null != callback) {
                    LoginFragment loginFragment = (LoginFragment) callback;
                    loginFragment.showLoginError("Unable to authenticate with server");
                    return;
                }
                return;
            }
            final Callback responseCallback = new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if (null != callback) {
                        LoginFragment loginFragment = (LoginFragment) callback;
                        loginFragment.showLoginError("Unable to authenticate with server");
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    handleAuthResponse(response);
                }
            };
            call.enqueue(responseCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the body once as a string and parses it as JSON. Status ok takes apikey as the token,
     * and any other status is shown as the login error, ending the method. A missing body, or a
     * read or parse failure, leaves the token null and still reaches the success task.
     */
    public final void handleAuthResponse(Response resp)
    {
        String apiKey = null;
        try {
            String result = null;
            String error = null;
            if (resp.body() != null) {
                result = resp.body().string();
            }
            if (result != null) {
                JSONObject jObject = new JSONObject(result);
                // A missing status key throws JSONException, which is caught below.
                error = jObject.getString("status");
                if ("ok".equals(error)) {
                    apiKey = jObject.getString("apikey");
                } else if (null != callback) {
                    LoginFragment loginFragment = (LoginFragment) callback;
                    String errorMsg = error;
                    if (null == errorMsg) {
                        errorMsg = resp.message();
                    }

                    loginFragment.showLoginError(errorMsg);
                    return;
                }
                else
                {
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The token is non-null only when the body parsed and its status was ok.
        final String token = apiKey;
        if (null != callback) {
            LoginFragment loginFragment = (LoginFragment) callback;
            if (loginFragment.e() != null) {
                // Success is delivered only when e() is non-null; otherwise nothing is reported.
                loginFragment.e().runOnUiThread(new LoginSuccessTask(loginFragment, token));
            }
        }
    }

    /**
     * Same flow as login, except that an exception while building or enqueuing also shows a reset
     * error.
     */
    public void resetPassword(String email) {
        try {
            Call call = requestPasswordReset(email);
            if(call == null) {
                if (null != callback) {
                    LoginFragment loginFragment = (LoginFragment) callback;
                    loginFragment.showPasswordResetError("Something went wrong!");
                    return;
                }
                return;
            }
            final Callback responseCallback = new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if (null != callback) {
                        LoginFragment loginFragment = (LoginFragment) callback;
                        loginFragment.showPasswordResetError("Something went wrong!");
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    handleResetResponse(response);
                }
            };
            call.enqueue(responseCallback);

        } catch (Exception e) {
            e.printStackTrace();
            if (null != callback) {
                LoginFragment loginFragment = (LoginFragment) callback;
                loginFragment.showPasswordResetError("Something went wrong!");
            }
        }
    }

    /**
     * Status ok posts PasswordResetSuccessTask to the UI thread, and any other status is shown as
     * the reset error. A null body or a null callback returns without reporting anything.
     */
    public final void handleResetResponse(Response resp)
    {
        try
        {
            String result = null;
            String status = null;
            if (resp.body() != null) {
                result = resp.body().string();
            }
            if (result != null) {

                // extract status info
                JSONObject jObject = new JSONObject(result);
                status = jObject.getString("status");

                if(null != callback)
                {
                    if("ok".equals(status))
                    {
                        LoginFragment loginFragment = (LoginFragment) callback;
                        if (loginFragment.e() != null) {
                            loginFragment.e().runOnUiThread(new PasswordResetSuccessTask(loginFragment));
                        }
                        return;
                    }

                    LoginFragment loginFragment = (LoginFragment) callback;
                    String errorMsg = status;
                    if (null == errorMsg) {
                        errorMsg = resp.message();
                    }
                    loginFragment.showPasswordResetError(errorMsg);
                    return;
                }
            }
            return;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // This point is reached only when reading or parsing the body threw, so resp.message()
        // serves as the message.
        LoginFragment loginFragment = (LoginFragment) callback;
        loginFragment.showPasswordResetError(resp.message());
    }
}
