/*
 * Shows a child fragment inside a full-screen dialog with a title bar and a back control that
 * dismisses the dialog. setChildFragment must be called before the dialog is shown. onCreateDialog
 * then queues a transaction that puts the child into the content container, and the title is shown
 * by the layout built in onCreateView. Only the title is saved in the instance state. After
 * recreation the child reference is null, so no new transaction is queued.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.myguitarmag.R;
import com.melvarex.views.plus.FullscreenFragmentLayout;
import com.melvarex.views.widget.BackPressedCallback;

public class FullscreenFragment extends AppCompatDialogFragment
{
    private String fragmentTitle;
    private Fragment childFragment;

    /**
     * The layout's back control dismisses the whole dialog, not just the child's back stack entry.
     */
    private final BackPressedCallback backPressedCallback = this::dismiss;

    public FullscreenFragment()
    {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // Restores the title saved by onSaveInstanceState, because the field set through
        // setChildFragment is lost on recreation.
        if (savedInstanceState != null)
            fragmentTitle = savedInstanceState.getString("fragmentTitle");

        FullscreenFragmentLayout rootLayout = (FullscreenFragmentLayout) inflater
                .inflate(R.layout.full_screen_fragment_layout, container, false);

        rootLayout.setBackPressedCallback(backPressedCallback);
        rootLayout.setTitle(fragmentTitle);

        return rootLayout;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("fragmentTitle", fragmentTitle);
    }

    public void setChildFragment(Fragment fragment, String title)
    {
        this.childFragment = fragment;
        this.fragmentTitle = title;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // commit is asynchronous, so the replace runs after onCreateView has built the container.
        // Adding it to the back stack records the child entry in the child fragment manager.
        if (childFragment != null)
        {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.content_layout, childFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

        }

        // A plain Dialog with the theme chosen in onCreate, which uses the full-screen theme.
        return new Dialog(requireContext(), getTheme());
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        super.show(manager, tag);
    }
}
