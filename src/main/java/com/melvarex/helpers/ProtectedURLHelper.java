/*
 * Signs links to protected content when the active editor subscription is connected, and returns
 * the URL unchanged otherwise. Both builders get a token from native code out of the timestamp,
 * login and app id (plus article id and an index for RSS articles). They then take its SHA-1 hash,
 * compute an HMAC of that hash with a native secret chosen by the protection type, and append
 * token, sign, timestamp and login as query parameters. The native methods need their library
 * loaded before any call, or the JVM throws UnsatisfiedLinkError.
 */
package com.melvarex.helpers;

import android.net.Uri;

import com.melvarex.model.AppParameters;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.utils.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class ProtectedURLHelper
{
    public static String buildProtectedWebLink(String resourceURL, ProtectionAlgoType protectionAlgoType)
    {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

        // Pas de connexion => pas besoin de protéger les liens
        if (!secureDataHandler.getActiveEditorSubscription().isConnectedToEditor())
        {
            return resourceURL;
        }

        // Milliseconds since the epoch. The same string feeds the token and the timestamp
        // parameter, so the two agree.
        String timeStamp = Long.toString(System.currentTimeMillis());
        String login = secureDataHandler.getActiveEditorSubscription().getEditorSubscriptionLogin();
        String idApp = AppParameters.APP_ID;
        String token = getTokenForWebLink(timeStamp, login, idApp);
        // Stays empty if the HMAC fails, and the URL is then still built with an empty sign.
        String sign = "";

        // The query carries this SHA-1 hash, not the raw native token, and the HMAC signs the same
        // hash.
        token = Utils.sha1(token);

        try
        {
            sign = Utils.HMAC(token, getProtectionAlgorithmSecret(protectionAlgoType));
        }
        catch (NoSuchAlgorithmException | InvalidKeyException e)
        {
            e.printStackTrace();
        }

        // appendQueryParameter encodes each value and keeps any query the URL already has.
        return Uri.parse(resourceURL).buildUpon()
                .appendQueryParameter("token", token)
                .appendQueryParameter("sign", sign)
                .appendQueryParameter("timestamp", timeStamp)
                .appendQueryParameter("login", login)
                .build().toString();
    }

    public static String buildRssArticleProtectedUrl(String articleUrl, String articleID, ProtectionAlgoType protectionAlgoType)
    {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

        // Pas de connexion => pas besoin de protéger les liens
        if (!secureDataHandler.getActiveEditorSubscription().isConnectedToEditor())
        {
            return articleUrl;
        }

        String timeStamp = Long.toString(System.currentTimeMillis());
        String login = secureDataHandler.getActiveEditorSubscription().getEditorSubscriptionLogin();
        String idApp = AppParameters.APP_ID;

        // FRONT_POPULAIRE uses index 1, every other type index 0
        int index = protectionAlgoType == ProtectionAlgoType.FRONT_POPULAIRE ? 1 : 0;

        String token = getTokenForRSSWithIndex(timeStamp, login, articleID, idApp, index);

        token = Utils.sha1(token);

        String sign = "";

        try
        {
            sign = Utils.HMAC(token, getProtectionAlgorithmSecret(protectionAlgoType));
        }
        catch (NoSuchAlgorithmException | InvalidKeyException e)
        {
            e.printStackTrace();
        }

        return Uri.parse(articleUrl).buildUpon()
                .appendQueryParameter("token", token)
                .appendQueryParameter("sign", sign)
                .appendQueryParameter("timestamp", timeStamp)
                .appendQueryParameter("login", login)
                .build().toString();
    }

    //region Native Calls

    public static String getProtectionAlgorithmSecret(ProtectionAlgoType protectionAlgoType)
    {
        // Chooses the secret by enum ordinal, so reordering ProtectionAlgoType constants changes
        // which secret each type uses.
        return getProtectionAlgorithmSecretByIndex(protectionAlgoType.ordinal());
    }

    private static native String getProtectionAlgorithmSecretByIndex(int index);

    private static native String getTokenForRSSWithIndex(String timestamp, String login, String rssIdArticle, String idApp, int rssTypeIndex);

    private static native String getTokenForWebLink(String timestamp, String login, String idApp);

    //endregion

    /**
     * Fournit une URL protégée.
     */
    public interface ProtectedURLResolver
    {
        String resolveProtectedUrl();
    }
}
