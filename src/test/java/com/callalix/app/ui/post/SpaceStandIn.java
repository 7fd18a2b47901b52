package com.callalix.app.ui.post;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.callalix.app.ui.member.SpaceFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The user's space (issue 8) without its page: tests of the screens that open it see what they
 * hand over (the SpaceFragment, its arguments, its post callback) and count its reloads. Use with
 * {@code @Config(shadows = SpaceStandIn.class, instrumentedPackages = "com.callalix.app.ui.member")}.
 */
@Implements(SpaceFragment.class)
public class SpaceStandIn {

    public static int reloads;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Implementation
    protected void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Implementation
    protected void loadUserData() {
        reloads++;
    }
}
