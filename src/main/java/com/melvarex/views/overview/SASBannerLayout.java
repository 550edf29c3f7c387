/*
 * Hosts an ad banner from an SDK that is reached only through reflection, so the layout still
 * builds when the SDK classes are absent. Construction creates the banner and its loader view and
 * adds the banner as the only child, or hides this layout if the banner can't be built.
 * fillViewWithData must be called afterwards to set the refresh interval, register a dynamic-proxy
 * listener and start loading, and a load failure reported to that listener hides the layout. Each
 * measure pass asks the banner for its optimal height, and detaching from the window destroys the
 * banner.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.os.HandlerCompat;

import com.melvarex.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SASBannerLayout extends ViewGroup {
	/**
	 * Stays null when the banner class or its Context constructor can't be reached; onMeasure and
	 * onLayout skip the banner in that case.
	 */
	private View sasBannerView;

	private static final String SAS_BANNER_CLASS_NAME = "com.smartadserver.android.library.ui.SASBannerView";
	private static final String SAS_BANNER_LISTENER_CLASS_NAME = "com.smartadserver.android.library.ui.SASBannerView$BannerListener";
	private static final String SAS_LOADER_VIEW_CLASS_NAME = "com.smartadserver.android.library.ui.SASRotatingImageLoader";
	private static final String SAS_AD_PLACEMENT_CLASS_NAME = "com.smartadserver.android.library.model.SASAdPlacement";

	/**
	 * Last optimal height reported above 5 px; 0 until then, which makes onMeasure fall back to 50
	 * dp.
	 */
	private int bannerOptimalHeight;

	public SASBannerLayout(Context context) {
		super(context);
		initView();
	}

    public SASBannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SASBannerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

	private void initView() {
		try {
			Class<?> SASBannerViewClass = Class.forName(SAS_BANNER_CLASS_NAME);
			Constructor<?> SASBannerViewConstructor = SASBannerViewClass.getConstructor(Context.class);
			sasBannerView = (View) SASBannerViewConstructor.newInstance(getContext());

			Class<?> SASRotatingImageLoaderClass = Class.forName(SAS_LOADER_VIEW_CLASS_NAME);
			Constructor<?> SASRotatingImageLoaderConstructor = SASRotatingImageLoaderClass.getConstructor(Context.class);
			View rotatingImageLoader = (View) SASRotatingImageLoaderConstructor.newInstance(getContext());

			Method setLoaderViewMethod = SASBannerViewClass.getMethod("setLoaderView", View.class);
			setLoaderViewMethod.invoke(sasBannerView, rotatingImageLoader);
		} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}

		if (sasBannerView == null) {
			setVisibility(GONE);
			return;
		}

		addView(sasBannerView);
	}

	public void fillViewWithData(long siteId, String pageName, long formatId) {
		try {
			Class<?> SASAdPlacementClass = Class.forName(SAS_AD_PLACEMENT_CLASS_NAME);
			Constructor<?> SASAdPlacementConstructor = SASAdPlacementClass.getConstructor(long.class, String.class, long.class, String.class);
			Object adPlacement = SASAdPlacementConstructor.newInstance(siteId, pageName, formatId, "");

			Class<?> SASBannerViewClass = Class.forName(SAS_BANNER_CLASS_NAME);
			Method setRefreshIntervalMethod = SASBannerViewClass.getMethod("setRefreshInterval", int.class);
			setRefreshIntervalMethod.invoke(sasBannerView, 30);

			ClassLoader SASBannerViewClassLoader = SASBannerViewClass.getClassLoader();
			Class<?> SASBannerViewBannerListenerClass = Class.forName(SAS_BANNER_LISTENER_CLASS_NAME);
			// The listener interface can't be named at compile time, so a dynamic proxy implements
			// it and routes every callback into invocationHandler.
			Object bannerListenerProxy = Proxy.newProxyInstance(
					SASBannerViewClassLoader,
					new Class[]{SASBannerViewBannerListenerClass},
					invocationHandler
			);
			Method setBannerListenerMethod = SASBannerViewClass.getMethod("setBannerListener", SASBannerViewBannerListenerClass);
			setBannerListenerMethod.invoke(sasBannerView, SASBannerViewBannerListenerClass.cast(bannerListenerProxy));

			Method loadAdMethod = SASBannerViewClass.getMethod("loadAd", SASAdPlacementClass);
			loadAdMethod.invoke(sasBannerView, SASAdPlacementClass.cast(adPlacement));
		} catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException | InstantiationException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Receives every listener callback; only onBannerAdFailedToLoad has an effect, and every call
	 * returns null.
	 */
	private final InvocationHandler invocationHandler = (o, method, objects) -> {
		if (method.getName().equals("onBannerAdFailedToLoad")) {
			// Posted to the main looper so setVisibility runs on the UI thread whichever thread
			// the SDK calls back on.
			HandlerCompat.createAsync(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					setVisibility(GONE);
				}
			});
		}
		return null;
	};

	private void computeBannerOptimalHeight() {
		try {
			Class<?> SASBannerViewClass = Class.forName(SAS_BANNER_CLASS_NAME);
			Method getOptimalHeightMethod = SASBannerViewClass.getMethod("getOptimalHeight");
			Object optimalHeight =  getOptimalHeightMethod.invoke(sasBannerView);
			// Values of 5 or less leave the field unchanged: a first report of 0 keeps the 50 dp
			// fallback, a report of 150 sets 150, and later small reports keep 150.
			if ((Integer) optimalHeight > 5) {
				bannerOptimalHeight = (Integer) optimalHeight;
			}
		} catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		// 50 dp default, also the height when the banner is missing or this layout isn't visible.
		int measuredHeight = Utils.convertDpToPx(getContext(), 50);

		if (sasBannerView != null && getVisibility() == VISIBLE) {
			computeBannerOptimalHeight();
			int sasBannerMeasuredHeight = bannerOptimalHeight > 0 ? bannerOptimalHeight : measuredHeight;
			sasBannerView.measure(
					MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(sasBannerMeasuredHeight, MeasureSpec.EXACTLY)
			);
			measuredHeight = sasBannerView.getMeasuredHeight();
		}

		setMeasuredDimension(
				MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
		);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		if (sasBannerView != null && getVisibility() == VISIBLE) {
			// Pins the banner at the top-left at its measured size; the l, t, r, b bounds are not
			// used.
			sasBannerView.layout(0, 0, sasBannerView.getMeasuredWidth(), sasBannerView.getMeasuredHeight());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			Class<?> SASBannerViewClass = Class.forName(SAS_BANNER_CLASS_NAME);
			Method onDestroyMethod = SASBannerViewClass.getMethod("onDestroy");
			// Destroys the SDK banner before the detach completes; a failure is only logged.
			onDestroyMethod.invoke(sasBannerView);
		} catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
			e.printStackTrace();
		}

		super.onDetachedFromWindow();
	}
}
