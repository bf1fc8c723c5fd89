/*
 * Reads a text file from the app's assets and pulls the site_id field out of a JSON configuration
 * string. Both methods log any failure and return an empty string instead of throwing.
 */
package com.melrodor.sdk.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetsTool {
    /**
     * Returns the asset's text, or "" when it cannot be read.
     */
    public static String getAssets2String(Context context, String fileName) {
        // try-with-resources closes the asset stream on every path, including when read throws
        // part way.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // Copies in 4096-byte chunks until read returns -1 at end of stream. Decoding happens
            // once at the end, so a UTF-8 character split across two chunks is not broken.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            ICC_Logger.error(String.format("AssetsTool read %s error : %s", fileName, e.getMessage()));
            return "";
        }
    }

    /**
     * The site_id of ICC_SDK.conf: "2" Google Play, "4" ONE store; "" when it is missing.
     */
    public static String parseSiteId(String conf) {
        try {
            return new JSONObject(conf).optString("site_id");
        } catch (JSONException e) {
            ICC_Logger.error("AssetsTool parse site_id error : " + e.getMessage());
            return "";
        }
    }
}
