/*
 * Maps a fetch-ad JSON reply onto an FCAdData with optional sections: ad gives the type, campaign
 * the name and delivery flag, and media the display settings, image URLs and link. A missing or
 * null section leaves the matching fields at the FCAdData defaults.
 */
package com.melvarex.fcframework.helpers;

import com.melvarex.fcframework.model.AdOrientation;
import com.melvarex.fcframework.model.FCAdData;
import com.melvarex.fcframework.model.FCAdType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class FetchAdJSONParser {

    public static FCAdData parseResponse(JSONObject fetchAdResponse) {
        FCAdData fcAdData = new FCAdData();
        if (fetchAdResponse.length() == 0) {
            return fcAdData;
        }
        if (fetchAdResponse.has("ad") && !fetchAdResponse.isNull("ad")) {
            JSONObject adObject = fetchAdResponse.optJSONObject("ad");
            String adTypeString = adObject.optString("type");
            fcAdData.adType = FCAdType.fromString(adTypeString);
        }
        if (fetchAdResponse.has("campaign") && !fetchAdResponse.isNull("campaign")) {
            JSONObject campaignObject = fetchAdResponse.optJSONObject("campaign");
            fcAdData.campaignName = campaignObject.optString("name");
            // Flags are integers in the reply; only exactly 1 counts as true, and a missing key
            // reads as 0.
            fcAdData.isContentDelivered = campaignObject.optInt("deliverContent") == 1;
        }
        if (fetchAdResponse.has("media") && !fetchAdResponse.isNull("media")) {
            JSONObject mediaObject = fetchAdResponse.optJSONObject("media");
            fcAdData.isMediaEnabled = mediaObject.optInt("enable") == 1;
            fcAdData.durationInSeconds = mediaObject.optInt("duration");
            // use modificationDate as image folder name
            String modificationDate = mediaObject.optString("modificationDate");
            // Parsed with the device locale and time zone at minute precision; the resulting epoch
            // milliseconds name the image folder, so the same text always gives the same folder.
            // On a parse failure the timestamp keeps its previous value.
            SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            try {
                Date date = dateTimeFormatter.parse(modificationDate);
                fcAdData.modificationTimestamp = date.getTime();
            } catch (ParseException dateParseException) {
                dateParseException.printStackTrace();
            }
            fcAdData.adOrientation = AdOrientation.fromString(mediaObject.optString("orientation"));
            fcAdData.portraitImageURL = mediaObject.optString("portraitImageURL");
            fcAdData.landscapeImageURL = mediaObject.optString("landscapeImageURL");
            fcAdData.redirectionURL = mediaObject.optString("webLink");
        }
        return fcAdData;
    }
}
