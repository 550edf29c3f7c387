/*
 * Tracks timed previews per content id. Each Preview holds an initial and a spent duration in
 * seconds, and the list is saved as encrypted JSON in the "previews" file under "previewsList".
 * loadData reads the file asynchronously and rebuilds the list, taking each initial duration from
 * its issue. startPreviewForContentId runs a CountDownTimer that updates the spent seconds on
 * every tick. pausePreview saves the data and cancels the timer, and removePreviewForContentId
 * saves after a removal. Only the most recently started timer is referenced, so pausePreview
 * cancels that one alone.
 */
package com.melvarex.helpers;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.melvarex.model.Preview;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewManager
{
    public static final String PREVIEWS_FILE_NAME = "previews";
    public static final String PREVIEWS_LIST = "previewsList";
    private static final long UPDATE_PERIOD = 1000L;

    private static PreviewManager previewManager;
    private final GenericMagDataHolder genericMagDataHolder;
    private final List<Preview> previewsList;
    private CountDownTimer countDownTimer;
    /**
     * Kept between load and save, so any other keys read from the file are written back next to
     * the refreshed list.
     */
    private JSONObject rootJSONObject;

    public static PreviewManager getPreviewManager()
    {
        if (previewManager == null)
        {
            previewManager = new PreviewManager();
        }
        return previewManager;
    }

    private PreviewManager()
    {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        previewsList = new ArrayList<>();
        rootJSONObject = new JSONObject();
    }

    /**
     * The callback runs even when the content does not parse. The list then keeps what it held
     * before.
     */
    public void loadData(Runnable onSuccessCallback)
    {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(genericMagDataHolder, PREVIEWS_FILE_NAME, fileContent -> {
            try
            {
                rootJSONObject = new JSONObject(fileContent);
                fillPreviewsMapFromJSON(rootJSONObject);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            
            onSuccessCallback.run();
        });
    }

    private void fillPreviewsMapFromJSON(JSONObject rootJSONObject)
    {
        if (!previewsList.isEmpty())
        {
            previewsList.clear();
        }

        try
        {
            // A file without the key throws here, which leaves the list empty after the clear
            // above.
            JSONArray previewsJSONArray = rootJSONObject.getJSONArray(PREVIEWS_LIST);
            for (int index = 0; index < previewsJSONArray.length(); index++)
            {
                JSONObject previewsJSONObject = previewsJSONArray.getJSONObject(index);
                Preview preview = new Preview();
                preview.fillObjectFromJSON(previewsJSONObject);

                // The initial duration comes from the issue, so it follows the issue's current
                // value rather than the stored one.
                int initialPreviewDurationInSeconds = genericMagDataHolder.getIssueByContentId(preview.contentId).getPreviewDurationInSeconds();
                preview.initialPreviewDuration = initialPreviewDurationInSeconds;

                previewsList.add(preview);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public boolean previewSessionNotStartedYetForContentId(String contentId)
    {
        int initialPreviewDurationInSeconds = genericMagDataHolder.getIssueByContentId(contentId).getPreviewDurationInSeconds();
        // An issue with a zero preview duration has no preview session, so this reports false.
        if(initialPreviewDurationInSeconds == 0)
        {
            return false;
        }
        Preview preview = getPreviewManager().getPreviewForContentId(contentId);
        // True while no time has been spent on the preview.
        return preview.spentPreviewDuration <= 0;
    }

    /**
     * Example: 125 seconds gives {2, 5}.
     */
    public int[] getDurationInMinutesAndSeconds(int durationInSeconds)
    {
        int minutes = durationInSeconds / 60;
        int seconds = durationInSeconds % 60;
        return new int[]{minutes, seconds};
    }

    public Preview getPreviewForContentId(String contentId)
    {
        for (Preview preview : previewsList)
        {
            if (TextUtils.equals(preview.contentId, contentId))
            {
                return preview;
            }
        }

        // The fallback Preview is not added to the list, so a timer run on it is never saved.
        return new Preview();
    }

    public void addPreviewForContentId(String contentId, int initialPreviewDuration)
    {
        Preview preview = new Preview(contentId, initialPreviewDuration);
        // Duplicate detection depends on Preview.equals.
        if (!previewsList.contains(preview))
        {
            previewsList.add(preview);
        }
    }

    public void startPreviewForContentId(String contentId, final Runnable onFinishedAction)
    {
        PreviewManager previewManager = PreviewManager.getPreviewManager();
        final Preview preview = previewManager.getPreviewForContentId(contentId);
        // Example: initial 120 and spent 45 leave 75 seconds, so the timer runs for 75000 ms.
        long remainingPreviewDuration = preview.initialPreviewDuration - preview.spentPreviewDuration;
        remainingPreviewDuration = remainingPreviewDuration * 1000L;

        countDownTimer = new CountDownTimer(remainingPreviewDuration, UPDATE_PERIOD)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Integer division rounds the remaining seconds down. With initial 120 and 74500
                // ms left, spent becomes 120 - 74 = 46.
                preview.spentPreviewDuration = preview.initialPreviewDuration - millisUntilFinished / 1000;
            }

            @Override
            public void onFinish()
            {
                // Marks the preview fully used, so a later start computes 0 remaining.
                preview.spentPreviewDuration = preview.initialPreviewDuration;
                if (onFinishedAction != null)
                {
                    onFinishedAction.run();
                }
            }
        }.start();
    }

    public void pausePreview()
    {
        // Saves first, capturing the spent seconds from the last tick, then stops the timer.
        PreviewManager.getPreviewManager().savePreviewsData();

        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
    }

    public void removePreviewForContentId(String contentId)
    {
        Iterator<Preview> previewIterator = previewsList.iterator();
        while (previewIterator.hasNext())
        {
            Preview preview = previewIterator.next();
            if (TextUtils.equals(preview.contentId, contentId))
            {
                previewIterator.remove();
                // Saves only when a matching preview was removed. At most one entry goes per call.
                PreviewManager.getPreviewManager().savePreviewsData();
                break;
            }
        }
    }

    public void savePreviewsData()
    {
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, PREVIEWS_FILE_NAME, storePreviewsListToJSONObject().toString(), null);
    }

    private JSONObject storePreviewsListToJSONObject()
    {
        try
        {
            JSONArray previewsListJSONArray = new JSONArray();
            for (Preview preview : previewsList)
            {
                previewsListJSONArray.put(preview.parseToJSON());
            }

            // Replaces the list under its key while keeping the other root entries. On a JSON
            // error the method returns null.
            rootJSONObject.put(PREVIEWS_LIST, previewsListJSONArray);
            return rootJSONObject;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
