/*
 * Shows one reflow article in a ReflowArticleView. newInstance puts the article as JSON and the
 * starting zoom into the arguments; onActivityCreated rebuilds the article and finds its HTML
 * under the host activity's reflow path. It then loads the file on a background task, preferring
 * the encrypted file over the plain one, and rewrites relative paths to file URLs before handing
 * the HTML and zoom to the view. The fragment is registered with EventBus from onCreate to
 * onDestroy so zoom changes reach it while it exists, and link taps open the browser or a gallery
 * of the article's images.
 */
package com.melvarex.reader.reflow;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.model.ReflowArticle;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowArticleFragment extends Fragment {

    private final static String ZOOM_FACTOR = "zoomFactor";
    private final static String ARTICLE_DATA = "articleData";

    private ReflowArticleView reflowArticleView;
    private float zoomFactor;
    private ReflowArticle reflowArticle;

    /**
     * Passing the article and zoom as arguments lets the system recreate the fragment from its
     * arguments alone.
     */
    public static ReflowArticleFragment newInstance(float zoomFactor, ReflowArticle reflowArticle){
        ReflowArticleFragment fragment = new ReflowArticleFragment();

        Bundle bundle = new Bundle();
        bundle.putString(ARTICLE_DATA, reflowArticle.parseToJSON().toString());
        bundle.putFloat(ZOOM_FACTOR, zoomFactor);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        reflowArticleView = (ReflowArticleView)inflater.inflate(R.layout.reflow_article_layout,container,false);
        reflowArticleView.setReflowArticleViewCallback(reflowArticleViewCallback);

        return reflowArticleView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On a parse error the article keeps its default field values.
        String reflowArticleJSON = getArguments().getString(ARTICLE_DATA,"");

        // After recreation the saved zoom wins over the argument, so a zoom received later through
        // the event survives.
        if(savedInstanceState == null){
            zoomFactor = getArguments().getFloat(ZOOM_FACTOR,1.0f);
        }
        else{
            zoomFactor = savedInstanceState.getFloat(ZOOM_FACTOR);
        }

        reflowArticle = new ReflowArticle();

        try {
            reflowArticle.fillObjectFromJSON(new JSONObject(reflowArticleJSON));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String reflowId = reflowArticle.id;
        // The cast requires the host to be ReflowActivity, otherwise it throws ClassCastException.
        final String reflowFilesRoot = ((ReflowActivity)getActivity()).getReflowPath();
        final String reflowFilePath = String.format("%s/html/%s_encrypt.html",reflowFilesRoot,reflowId);
        final String reflowPublicFilePath = String.format("%s/html/%s.html",reflowFilesRoot,reflowId);
        final String mediaPath = String.format("file://%s/",reflowFilesRoot);

        Utils.executeTask(getContext(),new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                String htmlFileContents = "";

                // Prefer the encrypted article, fall back to the plain HTML file
                File htmlFile = new File(reflowFilePath);

                // The encrypted file is decoded and decrypted; an empty result or an IOException
                // falls through to the plain file.
                if(htmlFile.exists()){
                    try {
                        htmlFileContents = GenericFileUtils.readFileFromExternalStorage(htmlFile.getPath());
                        htmlFileContents = GenericFileUtils.decodeAndDecryptText(htmlFileContents);
                        if(!Utils.isEmptyString(htmlFileContents)){
                            return formatMediaFilePaths(htmlFileContents);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                htmlFile = new File(reflowPublicFilePath);

                if(htmlFile.exists()){
                    try {
                        htmlFileContents = GenericFileUtils.readFileFromExternalStorage(htmlFile.getPath());
                        if(!Utils.isEmptyString(htmlFileContents)){
                            return formatMediaFilePaths(htmlFileContents);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Neither file usable: the view is given an empty string.
                return "";
            }

            private String formatMediaFilePaths(String htmlFileContents) {
                return htmlFileContents.replace("../", mediaPath);
            }

            @Override
            public void executeOnCompletion(String resultObject) {
                reflowArticleView.loadDataToWebView(resultObject);
                reflowArticleView.setZoomFactor(zoomFactor);
            }
        });

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(ZOOM_FACTOR,zoomFactor);
    }

    /**
     * Delivered on the main thread so the view can be touched; the stored zoom is updated too, so
     * it is saved on recreation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onZoomChangedEvent(ZoomChangedEvent event){
        zoomFactor = event.getZoomFactor();
        reflowArticleView.setZoomFactor(zoomFactor);
    }

    /**
     * The special gallery URL opens the gallery dialog only when the article has images and is
     * otherwise ignored; any other URL opens in the browser.
     */
    private final ReflowArticleView.ReflowArticleViewCallback reflowArticleViewCallback = url -> {

        if(!TextUtils.equals(url,"http://melvarex.fake.launchgallery")){
            Utils.openWebPageInBrowser(getContext(),url);
        }
        else{
            if(reflowArticle.getAssociatedImages().size() > 0){
                ReflowGalleryFragment.newInstance(reflowArticle.getAssociatedImages()).show(getChildFragmentManager(),"reflow_gallery_fragment");
            }
        }

    };

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so no events reach the fragment after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
