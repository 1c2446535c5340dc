/*
 * Runs a back-camera barcode scan with pinch-to-zoom. startScan fetches the camera provider
 * asynchronously and, on the main thread, binds the preview first and the ImageAnalysis use case
 * second. The preview binding supplies the Camera that zoom uses, and the analysis step feeds
 * frames through the ML Kit scanner on one background thread. The preview must be bound first
 * because the analysis binding reuses the lens selector that the preview step stores. Decoded
 * values and zoom changes go out through CameraInterface. The context must be a LifecycleOwner.
 * stopScan unbinds everything and closes the scanner, and a later startScan builds a new scanner.
 */
package com.miterio.idexpert_c.model.util.Camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ScaleGestureDetector;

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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.AppLogger;

public class CameraUtils {

    private ScaleGestureDetector scaleGestureDetector;
    private Context context;
    private PreviewView previewView;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    // 相機提供者
    private ProcessCameraProvider cameraProvider;
    // 相機控制
    private Camera camera;
    // 鏡頭
    private CameraSelector cameraSelector;
    // barcode偵測器
    private BarcodeScanner barcodeScanner;
    // Single analysis thread, reused across startScan calls.
    private ExecutorService analysisExecutor;
    // 相機界面接口
    private CameraInterface cameraInterface;
    /**
     * Maps each key passed to Log to the time, in milliseconds, of the last line written for it,
     * so each key logs at most once per second.
     */
    private Map<String, Long> lastLogTimes = new HashMap<>();

    public CameraUtils(Context context, PreviewView previewView, CameraInterface cameraInterface) {
        this.context = context;
        this.previewView = previewView;
        this.cameraInterface = cameraInterface;
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Gestures made before bindCameraView has run are ignored, because camera is only
                // assigned there.
                if (camera != null) {
                    CameraInfo cameraInfo = camera.getCameraInfo();
                    // The new ratio is the current one times the gesture factor, clamped to the
                    // camera's range. For example, 2.0 × 1.5 gives 3.0, while 6.0 × 1.5 = 9.0
                    // becomes 8.0 on a camera whose maximum is 8.0.
                    float zoomRatio = cameraInfo.getZoomState().getValue().getZoomRatio() * detector.getScaleFactor();
                    float maxZoomRatio = cameraInfo.getZoomState().getValue().getMaxZoomRatio();
                    float minZoomRatio = cameraInfo.getZoomState().getValue().getMinZoomRatio();
                    zoomRatio = Math.max(minZoomRatio, Math.min(zoomRatio, maxZoomRatio));
                    camera.getCameraControl().setZoomRatio(zoomRatio);

                    // 获取预览视图宽度和高度以计算宽高倍率
                    int previewWidth = previewView.getWidth();
                    int previewHeight = previewView.getHeight();
                    // The preview size is divided by the applied ratio, so a 1080 × 1920 view at
                    // ratio 3.0 reports 360 × 640.
                    int zoomedWidth = Math.round((float) previewWidth / zoomRatio);
                    int zoomedHeight = Math.round((float) previewHeight / zoomRatio);

                    cameraInterface.onZoomChanged(
                            zoomRatio, minZoomRatio, maxZoomRatio, zoomedWidth, zoomedHeight);
                }
                // Returning true makes the detector take the next scale factor relative to this
                // event rather than to the gesture's start.
                return true;
            }
        });
        // Returning true consumes every touch on the preview, so no other touch handling on the
        // view receives them.
        previewView.setOnTouchListener((v, event) -> {
            scaleGestureDetector.onTouchEvent(event);
            return true;
        });
    }

    // 自訂Log
    private void Log(String which, String log) {
        // A key that was never logged counts as last logged at time 0, so its first call always
        // writes. For example, after a write at t=5000, a call at 5600 is dropped and one at 6000
        // is written.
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


    /**
     * Must run after bindCameraView, since it binds to the cameraSelector stored there. The old
     * scanner is closed and replaced on each call, so a startScan after stopScan works with a new
     * client.
     */
    private void bindAnalyseUseCase(ProcessCameraProvider cameraProvider) {

        // 取得barcode偵測器
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
        barcodeScanner = BarcodeScanning.getClient();
        if (analysisExecutor == null) {
            analysisExecutor = Executors.newSingleThreadExecutor();
        }

        // 建立 ImageAnalysis.Analyzer 解析器實例
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();
        imageAnalysis.setAnalyzer(analysisExecutor, new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(ImageProxy imageProxy) {
                // 執行掃描碼解析器
                processImageProxy(barcodeScanner, imageProxy);
            }
        });

        // The Camera returned here is not kept. Zoom acts on the one from the preview binding,
        // which is bound to the same lifecycle and lens.
        cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, imageAnalysis);
    }

    // 掃描相機畫面
    private void bindCameraView(ProcessCameraProvider cameraProvider) {
        // 設定鏡頭外觀
        Preview preview = new Preview.Builder().build();
        // Kept in a field because bindAnalyseUseCase binds analysis to this same selector.
        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // 賦予鏡頭綁定狀態準備鏡頭服務
        camera = cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, preview);
    }

    // 解析相機畫面
    @SuppressLint("UnsafeOptInUsageError")
    @OptIn(markerClass = ExperimentalGetImage.class)
    private void processImageProxy(BarcodeScanner barcodeScanner, ImageProxy imageProxy) {
        // Passing the frame's rotation lets ML Kit read the image in its upright orientation.
        InputImage inputImage = InputImage.fromMediaImage(
                imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());

        // 解析掃描碼
        barcodeScanner.process(inputImage)
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {
                        // Listeners added without an executor run on the main thread. onResponse
                        // fires once for every analyzed frame that contains any barcode, so a code
                        // held in view is reported repeatedly. Only the first barcode's raw value
                        // is used, and an empty list reports nothing.
                        if (barcodes.size() > 0) {
                            String code = barcodes.get(0).getRawValue();
                            // 回傳掃描碼
                            cameraInterface.onResponse(code);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // All failures share one throttle key, so a run of failing frames yields
                        // at most one log line per second.
                        Log("onFailure", "processImageProxy.onFailure: " + e.getLocalizedMessage());
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                    // Runs after success and failure alike, so every frame gets closed.
                    // ImageAnalysis delivers no new frame until the current one is closed.
                    @Override
                    public void onComplete(Task<List<Barcode>> task) {
                        // 關閉ImageProxy 以便接收下一帧
                        imageProxy.close();
                    }
                });
    }

    // 開始掃碼
    public void startScan() {
        // Binding does not happen here but later, on the main thread, once the provider future
        // completes.
        cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                // CameraView
                bindCameraView(cameraProvider);
                // 掃碼辨識
                bindAnalyseUseCase(cameraProvider);

            } catch (ExecutionException | InterruptedException e) {
                // A failed provider fetch is logged without throttling and leaves nothing bound.
                AppLogger.getInstance().log(AppLogger.LogCategory.CAMERA, 1, e.getLocalizedMessage());
            }
        }, ContextCompat.getMainExecutor(context));
    }

    // 結束掃碼
    public void stopScan() {
        // Until a startScan's provider future has completed there is nothing to unbind.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
    }

    /**
     * Both callbacks are invoked on the main thread: onResponse from the scanner's task listener
     * and onZoomChanged from the touch handler.
     */
    public interface CameraInterface {
        void onResponse(String code);

        void onZoomChanged(float zoomRatio, float minZoomRatio, float maxZoomRatio, int zoomedWidth, int zoomedHeight);
    }
}
