package com.melvarex.controllers;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;

/**
 * The kiosk search screen opened by OPEN_SEARCH_VIEW (the home screen's search button, shown when
 * the application's search mode is WEB): a toolbar with a back button above
 * {@link MCSearchFragment}.
 */
public class SearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());

        // After recreation the fragment manager restores the search itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.child_fragment_container, new MCSearchFragment(), GenericConst.MC_SEARCH_FRAGMENT_TAG)
                    .commit();
        }
    }
}
