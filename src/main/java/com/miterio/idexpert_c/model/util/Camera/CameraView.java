/*
 * startCamera waits for the camera provider on the main thread, clears any earlier bindings and
 * binds a fresh preview and analysis pair. Frames go from the analysis thread to the ML Kit
 * scanner, whose listeners report the first barcode value through CameraInterface. Pinch gestures
 * on the preview change the zoom and report the resulting size. stopCamera shuts down the thread
 * and closes the scanner. startCamera treats the shut-down executor as a signal to recreate both,
 * so stop and start can alternate.
 */
package com.miterio.idexpert_c.model.util.Camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.AppLogger;

/**
 * Scans barcodes from the back camera, binding preview and analysis together in one call. One
 * scanner and one analysis thread are used from startCamera until stopCamera. The context must be a
 * LifecycleOwner.
 */
public class CameraView {

    private ScaleGestureDetector scaleGestureDetector;
    private Context context;
    private PreviewView previewView;
    //  相機執行緒
    private ExecutorService cameraExecutor;
    // 相機提供者
    private ProcessCameraProvider cameraProvider;
    // 相機控制
    private Camera camera;
    // barcode偵測器
    private BarcodeScanner barcodeScanner;
    private CameraInterface callback;
    /**
     * Holds, for each key given to Log, the millisecond time of its last written line, so each key
     * writes at most once per second.
     */
    private Map<String, Long> lastLogTimes = new HashMap<>();

    /**
     * The scanner and thread are built here, so the first startCamera uses them directly. Later
     * calls rebuild them only after stopCamera has shut the thread down.
     */
    public CameraView(Context context, PreviewView previewView, CameraInterface callback) {
        this.context = context;
        this.previewView = previewView;
        this.callback = callback;

        // 取得barcode偵測器
        barcodeScanner = BarcodeScanning.getClient();

        // 生成一個新的單線程Executor服務
        cameraExecutor = Executors.newSingleThreadExecutor();
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinches before setCamera has bound a camera do nothing.
                if (camera != null) {
                    CameraInfo cameraInfo = camera.getCameraInfo();
                    // The current ratio is multiplied by the gesture factor and clamped to the
                    // camera's range. For example, 1.0 × 0.8 = 0.8 is raised to 1.0 when the
                    // minimum is 1.0.
                    float zoomRatio = cameraInfo.getZoomState().getValue().getZoomRatio() * detector.getScaleFactor();
                    float maxZoomRatio = cameraInfo.getZoomState().getValue().getMaxZoomRatio();
                    float minZoomRatio = cameraInfo.getZoomState().getValue().getMinZoomRatio();
                    zoomRatio = Math.max(minZoomRatio, Math.min(zoomRatio, maxZoomRatio));
                    camera.getCameraControl().setZoomRatio(zoomRatio);

                    // 获取预览视图宽度和高度以计算宽高倍率
                    int previewWidth = previewView.getWidth();
                    int previewHeight = previewView.getHeight();
                    // Preview dimensions are divided by the applied ratio, so a 720 × 1280 view at
                    // ratio 2.0 reports 360 × 640.
                    int zoomedWidth = Math.round((float) previewWidth / zoomRatio);
                    int zoomedHeight = Math.round((float) previewHeight / zoomRatio);

                    callback.onZoomChanged(
                            zoomRatio, minZoomRatio, maxZoomRatio, zoomedWidth, zoomedHeight);
                }
                // Returning true makes the next scale factor relative to this event, so ratios
                // compound step by step.
                return true;
            }
        });
        // Returning true consumes every touch on the preview view.
        previewView.setOnTouchListener((v, event) -> {
            scaleGestureDetector.onTouchEvent(event);
            return true;
        });
    }


    // 自訂Log
    private void Log(String which, String log) {
        // Unseen keys count as last logged at 0, so their first call always writes. For example,
        // after a write at t=2000, calls at 2999 are dropped and the one at 3000 writes.
        long currentTime = System.currentTimeMillis();
        // 取得上次紀錄log的時間
        Long lastTime = lastLogTimes.get(which);
        if (lastTime == null) {
            lastTime = 0L;
        }

        // 判斷是否超過1秒
        if ((currentTime - lastTime) >= 1000) {
            AppLogger.getInstance().log(AppLogger.LogCategory.CAMERA, 1, log);
            // 更新這個which對應的上次紀錄時間
            lastLogTimes.put(which, currentTime);
        }
    }

    // 解析相機畫面
    @SuppressLint("UnsafeOptInUsageError")
    @OptIn(markerClass = ExperimentalGetImage.class)
    private void processImageProxy(@NonNull ImageProxy imageProxy) {
        // Supplying the frame rotation lets ML Kit decode the image in its upright orientation.
        InputImage inputImage = InputImage.fromMediaImage(
                imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());

        // 解析掃描碼
        barcodeScanner.process(inputImage)
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {
                        // The listener runs on the main thread because no executor is given. It
                        // fires for every analyzed frame containing a barcode, so a code left in
                        // view is reported again and again. Only the first barcode's raw value is
                        // sent.
                        if (barcodes.size() > 0) {
                            String code = barcodes.get(0).getRawValue();
                            // 回傳掃描碼
                            callback.onResponse(code);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // One shared key throttles all scan failures to one log line per second.
                        Log("onFailure", "processImageProxy.onFailure: " + e.getLocalizedMessage());
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                    // Closing on completion covers both success and failure. Without it
                    // ImageAnalysis would stop handing out frames.
                    @Override
                    public void onComplete(Task<List<Barcode>> task) {
                        // 關閉ImageProxy 以便接收下一帧
                        imageProxy.close();
                    }
                });
    }

    // 掃描相機畫面
    private void setCamera() {

        // A new preview and analysis pair is built on each call. The analyzer is attached to
        // whichever executor is current, which startCamera may just have recreated.
        Preview preview = new Preview.Builder().build();
        // 設定鏡頭外觀
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // 建立 ImageAnalysis.Analyzer 解析器實例
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();
        imageAnalysis.setAnalyzer(cameraExecutor, new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(ImageProxy imageProxy) {
                // 執行掃描碼解析器
                processImageProxy(imageProxy);
            }
        });

        // 賦予鏡頭綁定狀態準備鏡頭服務
        cameraProvider.unbindAll();
        // unbindAll has just cleared any pair from an earlier startCamera, so bindings do not
        // accumulate. If binding throws, the error is only printed and camera keeps its previous
        // value.
        try {
            camera = cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, preview, imageAnalysis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 開始掃碼
    public void startCamera() {
        // A shut-down executor means stopCamera ran and the scanner was closed, so both are
        // rebuilt together here.
        if (cameraExecutor.isShutdown()) {
            barcodeScanner = BarcodeScanning.getClient();
            cameraExecutor = Executors.newSingleThreadExecutor();
        }
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
        cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        // The provider arrives asynchronously. setCamera runs on the main thread, and any
        // exception there is only printed.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                // CameraView
                setCamera();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(context));
    }

    // 結束掃碼
    public void stopCamera() {
        // Nothing is released unless a provider has been obtained, so a stopCamera that comes
        // before the first provider future completes leaves the scanner and thread in place.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            // This executor's shutdown state is the flag startCamera checks before rebuilding
            // resources.
            cameraExecutor.shutdown();
            barcodeScanner.close();
        }
    }

    /**
     * Both methods are invoked on the main thread.
     */
    public interface CameraInterface {
        void onResponse(String code);

        void onZoomChanged(float zoomRatio, float minZoomRatio, float maxZoomRatio, int zoomedWidth, int zoomedHeight);
    }
}
