/*
 * Shows a support page in a web view, or an offline message when no network is reachable, plus a
 * button that opens an email chooser prefilled with device and app details. The page URL comes
 * from setURL before the view is built. It is carried across recreation through the saved instance
 * state under "url". The email is assembled in the callback handed to the SupportView, and
 * getMozzoDeviceInfo adds a line derived from two AppParameters flags.
 */
package com.melvarex.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melvarex.model.AppParameters;
import com.melvarex.myguitarmag.BuildConfig;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.plus.SupportView;

import java.util.Locale;

public class SupportFragment extends Fragment
{
  private final SupportView.SupportViewCallback supportViewCallback;
  private SupportView supportView;
  private String url;

  public SupportFragment()
  {
    // Built in the constructor but only run on a button press. At that point getString and
    // getContext need the fragment to be attached.
    supportViewCallback = () -> {
      final Intent emailIntent;
      final String deviceVersion;
      final String deviceManufacturerAndModel;
      final String languageCode;
      final String countryCode;
      final String distributionID;
      final String emailBody;

      emailIntent = new Intent(Intent.ACTION_SEND);

      // This MIME type narrows the chooser to apps that handle mail messages.
      emailIntent.setType("message/rfc822");

      // EXTRA_EMAIL takes a String array, so the single address is wrapped in one. With no
      // configured address, the recipient is left for the user to fill in.
      if (!Utils.isEmptyString(AppParameters.SUPPORT_SERVICE_EMAIL))
      {
        final String[] email = new String[1];

        email[0] = AppParameters.SUPPORT_SERVICE_EMAIL;

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, email);
      }

      emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject, getString(R.string.app_name)));

      deviceVersion = Build.VERSION.RELEASE;
      deviceManufacturerAndModel = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
      languageCode = Locale.getDefault().getLanguage();
      countryCode = Locale.getDefault().getCountry();
      // ANDROID_ID is read through the application context's content resolver. It goes into the
      // body along with the OS version, device model, locale and build version name.
      distributionID = Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      emailBody = getString(R.string.email_body, getString(R.string.app_name), deviceVersion, deviceManufacturerAndModel, languageCode, countryCode, distributionID, BuildConfig.VERSION_NAME, BuildConfig.VERSION_NAME, getMozzoDeviceInfo());

      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

      try
      {
        startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
      }
      catch (ActivityNotFoundException e)
      {
        // If no app can handle the send intent, a toast is shown instead of failing.
        Toast.makeText(getContext(), getString(R.string.no_email_client), Toast.LENGTH_LONG).show();
      }
    };
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    supportView = (SupportView) inflater.inflate(R.layout.support_layout, container, false);
    supportView.setSupportViewCallback(supportViewCallback);
    return supportView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // Restored state replaces any URL set with setURL. On a fresh start, url keeps whatever setURL
    // stored, possibly null.
    if (savedInstanceState != null)
      url = savedInstanceState.getString("url");

    // Reachability is checked once here, and the view is not switched later if the network
    // changes.
    if (Utils.isNetworkReachable(GenericMagDataHolder.getSharedInstance()))
    {
      supportView.showWebView();
      supportView.loadURL(url);
    }
    else
      supportView.showOfflineMessage();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putString("url", url);
  }

  public void setURL(String url)
  {
    this.url = url;
  }

  private String getMozzoDeviceInfo()
  {
    final String mozzoDeviceInfo;

    // Both flags give the combined mode string, one flag gives its own string, and neither gives
    // an empty string.
    if (AppParameters.IS_FREE_DEVICE && AppParameters.IS_MOZZO_READER_DEVICE)
      mozzoDeviceInfo = getString(R.string.mozzo_and_free_reader_device_mode);
    else if (AppParameters.IS_FREE_DEVICE)
      mozzoDeviceInfo = getString(R.string.free_reader_mode);
    else if (AppParameters.IS_MOZZO_READER_DEVICE)
      mozzoDeviceInfo = getString(R.string.mozzo_reader_mode);
    else
      mozzoDeviceInfo = "";

    return mozzoDeviceInfo;
  }
}
