/*
 * Loads one user from the server by the given id string, saves it locally and passes it to
 * SolroVik.setCurrentUser. The URL is built in the constructor and also serves as the cache key.
 * loadDataFromNetwork sends a GET, takes the "User" entry, then stores and returns the parsed
 * user, or returns null when none is found.
 */
package com.solrovik.Network;

import android.content.Context;

import com.solrovik.SolroVik;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.User;
import com.j256.ormlite.dao.Dao;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class UserRequest extends SpringAndroidSpiceRequest<User> {

    /**
     * The path under the server, which is read when each request is built, as the other requests do.
     */
    public static String USER_PATH = "/rest/users/";
    private Context context;
    private String url;

    public UserRequest(String currentUser, Context context) {
        super(User.class);
        // USER_PATH ends with a slash, so a currentUser of "u7" gives the server string followed
        // by "/rest/users/u7".
        url = EnvironmentManager.getInstance().server() + USER_PATH + currentUser;
        setRetryPolicy(null);
    }

    @Override
    public User loadDataFromNetwork() throws Exception {
        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());

        HttpHeaders requestHeaders = SolroVik.getHttpHeaders();
        ResponseEntity<Object> response = restTemplate.exchange(url, HttpMethod.GET,
                new HttpEntity<Object>(requestHeaders), Object.class);

        Object user = response.getBody();

        DatabaseHelper databaseHelper = SolroVik.getDatabaseHelper();
        Dao<User, String> userDao = databaseHelper.getUserDao();
        User foundUser = null;
        if (user instanceof LinkedHashMap) {

            LinkedHashMap<String, Object> jsonMap = (LinkedHashMap<String, Object>) user;
            Object userJson = jsonMap.get("User");
            if (null != userJson) {
                ObjectMapper mapper = new ObjectMapper();
                // When "User" holds an array, only its first element is used, and an empty array
                // leaves foundUser null.
                if (userJson instanceof ArrayList) {

                    List<User> users = mapper.convertValue(userJson, new TypeReference<List<User>>() {
                    });

                    if (users.size() > 0) {
                        foundUser = users.get(0);
                    }

                } else {
                    foundUser = mapper.convertValue(userJson, User.class);

                }

            } else {
                jsonMap.toString(); // TODO: Handle Error Messages from server
            }
        }
        // The save and the current-user update happen only for a parsed user. A body that is not a
        // map, or that lacks "User", returns null and leaves both the table and the current user
        // unchanged.
        if (foundUser != null) {
            userDao.createOrUpdate(foundUser);
            SolroVik.setCurrentUser(foundUser);
        }
        return foundUser;
    }

    public String createCacheKey() {
        return url;
    }
}
