package com.ralrator.radio2;

import java.io.IOException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/*
*  Получение данных с сервера станции: GET адреса станции + имени (NowPlaying, History),
* ответ разбирается как JSON.
*
*/

public class APIManager {

    public static final String SERVER_URL = "http://localhost:8000/";

    /**
     * Returns the parsed answer, or null when the server can't be reached or answers no JSON.
     */
    public static JSONObject getDataFromServer(String name) {
        try (Scanner scanner = new Scanner(new URL(SERVER_URL + name).openStream(), "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole body as one token. An empty body
            // throws NoSuchElementException, which is caught below.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        } catch (IOException | JSONException | NoSuchElementException e) {
            e.printStackTrace();
            return null;
        }
    }
}
