/*
 * Static entry points that package a media list and a start index into a Bundle and show
 * MediaBrowserDialogFragment under one fixed tag. The two show methods build identical arguments
 * and differ only in the switchAdapter(false) call that showNormal makes right after show().
 */
package com.callalix.app.ui.mediabrowser;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class MediaBrowserHelper {

    public static void showWithPinchZoom(FragmentManager fragmentManager, List<MediaItem> mediaItems, int initialPosition) {
        MediaBrowserDialogFragment dialogFragment = new MediaBrowserDialogFragment();
        Bundle args = new Bundle();
        // The copy is needed because putParcelableArrayList takes an ArrayList, which also
        // requires MediaItem to be Parcelable.
        args.putParcelableArrayList("mediaItems", new ArrayList<>(mediaItems));
        args.putInt("initialPosition", initialPosition);
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager, "MediaBrowserDialog");
    }
    
    public static void showNormal(FragmentManager fragmentManager, List<MediaItem> mediaItems, int initialPosition) {
        MediaBrowserDialogFragment dialogFragment = new MediaBrowserDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("mediaItems", new ArrayList<>(mediaItems));
        args.putInt("initialPosition", initialPosition);
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager, "MediaBrowserDialog");
        // 默认切换回普通显示模式
        dialogFragment.switchAdapter(false);
    }
    
    // 在已显示的Fragment上切换模式
    public static void switchAdapterType(MediaBrowserDialogFragment fragment, boolean usePinchZoom) {
        // A null fragment is silently ignored.
        if (fragment != null) {
            fragment.switchAdapter(usePinchZoom);
        }
    }
}
