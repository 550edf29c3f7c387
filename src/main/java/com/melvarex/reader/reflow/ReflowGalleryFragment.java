package com.melvarex.reader.reflow;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.melvarex.myguitarmag.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen dialog showing the images of a reflow article, one per page, swiped sideways, with
 * the position ("2/5") and a close button. Image paths are relative to the reflow folder,
 * taken from the host ReflowActivity.
 */
public class ReflowGalleryFragment extends AppCompatDialogFragment {

    private static final String IMAGES_PATHS = "imagesPaths";

    private ViewPager viewPager;
    private TextView positionTextView;
    private List<String> imagesPaths;

    /**
     * @param imagesPaths the article's image paths, relative to the reflow folder
     */
    public static ReflowGalleryFragment newInstance(ArrayList<String> imagesPaths) {
        ReflowGalleryFragment reflowGalleryFragment = new ReflowGalleryFragment();
        Bundle arguments = new Bundle();
        arguments.putStringArrayList(IMAGES_PATHS, imagesPaths);
        reflowGalleryFragment.setArguments(arguments);
        return reflowGalleryFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        imagesPaths = getArguments().getStringArrayList(IMAGES_PATHS);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reflow_gallery_layout, container, false);

        viewPager = rootView.findViewById(R.id.gallery_view_pager);
        positionTextView = rootView.findViewById(R.id.gallery_position_text_view);
        rootView.findViewById(R.id.close_button).setOnClickListener(view -> dismiss());

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), getTheme());
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFade;
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String reflowPath = ((ReflowActivity) requireActivity()).getReflowPath();
        viewPager.setAdapter(new GalleryPagerAdapter(reflowPath, imagesPaths));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        showPosition(viewPager.getCurrentItem());
    }

    private void showPosition(int position) {
        positionTextView.setText(getString(R.string.reflow_gallery_position, position + 1, imagesPaths.size()));
    }

    /**
     * One ImageView per image, made when its page is needed.
     */
    private static class GalleryPagerAdapter extends PagerAdapter {

        private final String reflowPath;
        private final List<String> imagesPaths;

        GalleryPagerAdapter(String reflowPath, List<String> imagesPaths) {
            this.reflowPath = reflowPath;
            this.imagesPaths = imagesPaths;
        }

        @Override
        public int getCount() {
            return imagesPaths.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            Glide.with(imageView)
                    .load(new File(reflowPath, imagesPaths.get(position)))
                    .into(imageView);

            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
