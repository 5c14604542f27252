// Stand-in for the Facebook SDK's GraphRequest (a sign-in service, not rebuilt): see README.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Properties;

/**
 * The Graph API "me" request, answered from the profile file of the signed-in user (FacebookSdk.profile()):
 * the fields named by the "fields" parameter that the profile has. The callback runs on the main thread.
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response.getJSONObject(), response);
                    }
                });
            }
        }).start();
    }

    private GraphResponse execute() {
        try {
            Properties profile = FacebookSdk.profile();
            // Unlike the real Graph API, which checks the token with the server, this stub accepts
            // only a token whose user id equals the profile's id; a null token or another id ends
            // as an error response.
            if (accessToken == null || !accessToken.getUserId().equals(profile.getProperty("id").trim())) {
                throw new FacebookException("Invalid OAuth access token.");
            }
            JSONObject me = new JSONObject();
            String fields = parameters.getString("fields", "id,name");
            for (String field : fields.split(",")) {
                String value = profile.getProperty(field.trim());
                if (value != null) {
                    me.put(field.trim(), value.trim());
                }
            }
            return new GraphResponse(me, null);
        } catch (FacebookException e) {
            return new GraphResponse(null, e);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
    }
}
