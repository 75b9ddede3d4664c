package app.login;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalClient {

    public interface ResultListener {
    }

    public ResultListener callback;
    public f.x client = null;


    public PortalClient(ResultListener callback) {
        this.callback = callback;
    }

    /**
     * Builds the members URL for one endpoint, or returns null when the fixed base URL cannot be
     * parsed. Each request method then returns null, and its caller reports an error.
     */
    public final f.u.a_2 buildMembersUrl(String path)
    {
        f.u baseUrl = f.u.d("https://portal.service.example/api/v1/members");
        if(baseUrl == null){
            return null;
        }
        f.u.a_2 urlBuild = new f.u.a_2();
        urlBuild.d(baseUrl.a);
        urlBuild.c(baseUrl.d_4);
        urlBuild.a(baseUrl.b());
        urlBuild.a(path);
        // drop the first path segment, but always keep at least one (empty) segment
        urlBuild.f_4.remove(0);
        if (urlBuild.f_4.isEmpty()) {
            urlBuild.f_4.add("");
        }
        return urlBuild;
    }

    public final f.e_2 requestPasswordReset(String email)
    {
        f.u.a_2 urlBuild = this.buildMembersUrl("mobilepasswordreset/");
        if(urlBuild == null){
            return null;
        }

        f.u url = urlBuild.a();

        f.a0.a_2 request = new f.a0.a_2();
        request.a(url);
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // The null check must run before the name and value are added, so the lists never get half
        // an entry.
        if (email == null) {
            throw new NullPointerException("value == null");
        }
        // The name and value go through the same call with identical arguments, so the two
        // parallel lists stay aligned by index for the form body.
        names.add(f.u.a("email", " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, true, null));
        values.add(f.u.a(email, " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, true, null));

        f.r formBody = new f.r(names, values);

        request.a("POST", formBody);


        f.a0 post = request.a();
        // The client is created on first use and then shared by both request methods.
        if (null == client) {
            f.x.b_2 builder = new f.x.b_2();
            client = new f.x(builder);
        }

        return client.a(post);
    }

    public final f.e_2 requestAuth(String username, String password)
    {
        f.u.a_2 urlBuild = this.buildMembersUrl("mobileauth/");
        if(urlBuild == null){
            return null;
        }

        f.u url = urlBuild.a();

        f.a0.a_2 request = new f.a0.a_2();
        request.a(url);
        f.r.a_2 formData = new f.r.a_2();
        formData.a("username", username);
        formData.a("password", password);

        f.r formBody = new f.r(formData.a, formData.b);

        request.a("POST", formBody);


        f.a0 post = request.a();
        if (null == client) {
            f.x.b_2 builder = new f.x.b_2();
            client = new f.x(builder);
        }

        return client.a(post);
    }

    /**
     * The callback must be a LoginFragment, because every notification casts it.
     */
    public void login(String username, String password) {
        try {
            f.e_2 call = requestAuth(username, password);
            // A null call means the URL could not be built; the user sees the same message as a
            // network failure.
            if(call == null) {
                if (null != callback) {
                    LoginFragment loginFragment = (LoginFragment) callback;
                    loginFragment.showLoginError("Unable to authenticate with server");
                    return;
                }
                return;
            }
            // If the call is not an f.z, the cast throws, and the catch below only prints the
            // exception.
            f.z theRealCall = (f.z) call;

            // An IOException shows the generic error, and any response is handed to
            // handleAuthResponse.
            final f.f_2 responseCallback = new f.f_2() {

                @Override
                public void a(f.e_2 call, IOException e) {
                    if (null != callback) {
                        LoginFragment loginFragment = (LoginFragment) callback;
                        loginFragment.showLoginError("Unable to authenticate with server");
                    }
                }

                @Override
                public void a(f.e_2 call, f.c0 response) {
                    handleAuthResponse(response);
                }
            };
            theRealCall.a(responseCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void handleAuthResponse(f.c0 resp)
    {
        String apiKey = null;
        try {
            String result = null;
            String error = null;
            if (resp.g != null) {
                result = resp.g.o();
            }
            if (result != null) {
                JSONObject jObject = new JSONObject(result);
                error = jObject.getString("status");
                // Only status "ok" reads the apikey; any other status text is shown to the user as
                // the error message.
                if ("ok".equals(error)) {
                    apiKey = jObject.getString("apikey");
                } else if (null != callback) {
                    LoginFragment loginFragment = (LoginFragment) callback;
                    String errorMsg = error;
                    if (null == errorMsg) {
                        errorMsg = resp.d_4;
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

        final String token = apiKey;
        if (null != callback) {
            LoginFragment loginFragment = (LoginFragment) callback;
            // runOnUiThread makes LoginSuccessTask run on the UI thread; nothing is posted when
            // e() returns null.
            if (loginFragment.e() != null) {
                loginFragment.e().runOnUiThread(new LoginSuccessTask(loginFragment, token));
            }
        }
    }

    public void resetPassword(String email) {
        try {
            f.e_2 call = requestPasswordReset(email);
            if(call == null) {
                if (null != callback) {
                    LoginFragment loginFragment = (LoginFragment) callback;
                    loginFragment.showPasswordResetError("Something went wrong!");
                    return;
                }
                return;
            }
            f.z theRealCall = (f.z) call;

            final f.f_2 responseCallback = new f.f_2() {

                @Override
                public void a(f.e_2 call, IOException e) {
                    if (null != callback) {
                        LoginFragment loginFragment = (LoginFragment) callback;
                        loginFragment.showPasswordResetError("Something went wrong!");
                    }
                }

                @Override
                public void a(f.e_2 call, f.c0 response) {
                    handleResetResponse(response);
                }
            };
            theRealCall.a(responseCallback);

        } catch (Exception e) {
            e.printStackTrace();
            // Unlike login, an exception here also shows the generic reset error.
            if (null != callback) {
                LoginFragment loginFragment = (LoginFragment) callback;
                loginFragment.showPasswordResetError("Something went wrong!");
            }
        }
    }

    public final void handleResetResponse(f.c0 resp)
    {
        try
        {
            String result = null;
            String status = null;
            if (resp.g != null) {
                result = resp.g.o();
            }
            // With no body or no callback, the method returns without notifying anyone.
            if (result != null) {

                // extract status info
                JSONObject jObject = new JSONObject(result);
                status = jObject.getString("status");

                if(null != callback)
                {
                    // Only the status "ok" counts as success; any other status text becomes the
                    // error message.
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
                        errorMsg = resp.d_4;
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

        // This point is reached only when reading or parsing the body threw, so resp.d_4 serves as
        // the message.
        LoginFragment loginFragment = (LoginFragment) callback;
        loginFragment.showPasswordResetError(resp.d_4);
    }
}
