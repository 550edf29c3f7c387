/*
 * Shows one of two child containers, one wrapping a login view and one wrapping a logout view, and
 * switches between them. onFinishInflate looks up both containers and their inner views by id, so
 * the getters, showLoginInterface and measuring all depend on inflation having finished first.
 * Before each measure pass, both inner views get a minimum height equal to the height this layout
 * is offered.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.myguitarmag.R;

/**
 * EditorSubscriptionParentLayout
 * <p>
 * This class shows either a EditorSubscriptionLoginView or a EditorSubscriptionLogoutView
 */
public class EditorSubscriptionParentLayout extends FrameLayout {
	
	private EditorSubscriptionLoginView editorSubscriptionLoginView = null;
	private EditorSubscriptionLogoutView editorSubscriptionLogoutView = null;
	private View loginViewParent;
	private View logoutViewParent;
	
	public EditorSubscriptionParentLayout(@NonNull Context context) {
		super(context);
	}
	
	public EditorSubscriptionParentLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EditorSubscriptionParentLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		this.loginViewParent = this.findViewById(R.id.login_parent_layout);
		// The login view is searched for inside its own container, so it must be a descendant of
		// login_parent_layout.
		this.editorSubscriptionLoginView = this.loginViewParent.findViewById(R.id.login_layout);
		this.logoutViewParent = this.findViewById(R.id.logout_parent_layout);
		this.editorSubscriptionLogoutView = this.logoutViewParent.findViewById(R.id.logout_layout);
	}
	
	public EditorSubscriptionLoginView getEditorSubscriptionLoginView() {
		return this.editorSubscriptionLoginView;
	}
	
	public EditorSubscriptionLogoutView getEditorSubscriptionLogoutView() {
		return this.editorSubscriptionLogoutView;
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden container takes no space in the frame.
	 */
	public void showLoginInterface(final boolean isLoginInterfaceShown) {
		if (isLoginInterfaceShown) {
			this.loginViewParent.setVisibility(View.VISIBLE);
			this.logoutViewParent.setVisibility(View.GONE);
		} else {
			this.loginViewParent.setVisibility(View.GONE);
			this.logoutViewParent.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// In UNSPECIFIED mode the spec size may be 0, which leaves both minimum heights at 0.
		final int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// Both inner views are set, not just the visible one, so switching interfaces later needs
		// no new height setup.
		this.editorSubscriptionLoginView.setMinimumHeight(maximumHeight);
		this.editorSubscriptionLogoutView.setMinimumHeight(maximumHeight);
		
		// Minimum heights are set before the frame measures its children, so they apply in this
		// same pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
