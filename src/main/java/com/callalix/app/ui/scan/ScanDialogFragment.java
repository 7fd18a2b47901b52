/*
 * Full-screen dialog that runs a continuous QR-code camera scan and hands the decoded text to
 * ScanResultHandler. onCreateView creates the handler and inflates the layout, and onViewCreated
 * starts continuous decoding limited to QR codes. onResume and onPause start and stop the camera
 * along with the fragment. A successful decode pauses scanning, passes the text on and closes the
 * dialog. If handling throws, a toast is shown and scanning resumes so the user can try again.
 */
package com.callalix.app.ui.scan;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.callalix.app.R;

import java.util.Collections;
import java.util.List;

public class ScanDialogFragment extends DialogFragment {
    private DecoratedBarcodeView barcodeView;
    private ScanResultHandler resultHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        resultHandler = new ScanResultHandler(requireContext());
        return inflater.inflate(R.layout.scan_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is made transparent, undimmed and match-parent in both directions so the
        // camera view fills the screen.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            // 设置全屏
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.TOP; // 从顶部开始
            getDialog().getWindow().setAttributes(params);

            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getDialog().getWindow().setDimAmount(0f); // 去除背景变暗效果
        }


    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        barcodeView = view.findViewById(R.id.barcode_scanner);
        View toolbar = view.findViewById(R.id.toolbar);
        // The toolbar lookup is null-checked, so a layout without it still works. When present,
        // tapping it closes the dialog.
        if (toolbar != null) {
            toolbar.setOnClickListener(v -> dismiss());
        }

        barcodeView.decodeContinuous(callback);

        // 只扫描二维码
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        // 手电筒状态监听
        barcodeView.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            @Override
            public void onTorchOn() {
            }

            @Override
            public void onTorchOff() {
            }
        });

    }

    /**
     * Created as a field initializer, so it already exists when onViewCreated passes it to
     * decodeContinuous.
     */
    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() != null) {
                // Pausing first stops further frames from triggering a second result while this
                // one is handled.
                barcodeView.pause();
                handleScanResult(result.getText());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private void handleScanResult(String result) {
        if (result != null) {
            try {
                resultHandler.handleResult(result);
                dismiss();
            } catch (Exception e) {
                Toast.makeText(getContext(), "扫描结果处理失败", Toast.LENGTH_SHORT).show();
                // Scanning restarts only on failure; on success the dialog is dismissed instead.
                barcodeView.resume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers barcodeView having been cleared in onDestroyView. When it is set,
        // the camera is paused and the torch turned off.
        if (barcodeView != null) {
            barcodeView.pause();
            barcodeView.setTorchOff();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view reference lets the destroyed view hierarchy be released while the
        // fragment object lives on.
        barcodeView = null;
    }
}
