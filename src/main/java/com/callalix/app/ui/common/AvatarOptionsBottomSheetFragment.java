/*
 * Bottom sheet with three actions: take a photo, pick a gallery image, or cancel. Both result
 * launchers are registered in onCreate and lead into deliver, which passes a non-null Uri to the
 * listener and closes the sheet. For the camera, the target Uri is made before launch and kept in
 * photoUri until the result comes back.
 */
package com.callalix.app.ui.common;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.callalix.app.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;

/**
 * 头像来源选择：拍照或从相册选择，选好的图片通过监听器交给调用方
 */
public class AvatarOptionsBottomSheetFragment extends BottomSheetDialogFragment {

    public interface OnAvatarSelectedListener {
        void onAvatarSelected(Uri imageUri);
    }

    private OnAvatarSelectedListener listener;
    /**
     * Set on each "take photo" tap and read when the camera result arrives, because TakePicture
     * reports only success and not the Uri.
     */
    private Uri photoUri;
    private ActivityResultLauncher<Uri> takePicture;
    private ActivityResultLauncher<String> pickImage;

    public static AvatarOptionsBottomSheetFragment newInstance() {
        return new AvatarOptionsBottomSheetFragment();
    }

    public void setOnAvatarSelectedListener(OnAvatarSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Activity Result API requires registration before the fragment starts; registering
        // inside a click handler would throw.
        takePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(), taken -> {
            // taken is false when the user backs out of the camera; nothing is delivered and the
            // sheet stays open.
            if (Boolean.TRUE.equals(taken)) {
                deliver(photoUri);
            }
        });
        // GetContent returns null when the picker is cancelled, so deliver still closes the sheet
        // but skips the listener.
        pickImage = registerForActivityResult(new ActivityResultContracts.GetContent(), this::deliver);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.avatar_options_bottom_sheet, container, false);
        view.findViewById(R.id.tv_take_photo).setOnClickListener(v -> {
            // The camera writes into a cache file that the app's FileProvider shares with it.
            File photo = new File(requireContext().getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
            // getUriForFile throws unless a FileProvider with this authority covers the cache
            // directory.
            photoUri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider", photo);
            takePicture.launch(photoUri);
        });
        view.findViewById(R.id.tv_choose_from_album).setOnClickListener(v -> pickImage.launch("image/*"));
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        return view;
    }

    private void deliver(Uri uri) {
        if (uri != null && listener != null) {
            listener.onAvatarSelected(uri);
        }
        dismissAllowingStateLoss();
    }
}
