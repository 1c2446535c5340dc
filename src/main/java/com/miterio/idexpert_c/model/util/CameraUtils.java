/*
 * Drives a barcode-scanning camera view. startScan waits for a provider future, then binds a
 * preview to previewView and a frame-analysis use case. That use case hands each frame to
 * processImageProxy on a single-thread executor. The first barcode value decoded from a frame goes
 * to the CameraInterface callback. Pinch gestures on previewView change the zoom of the camera
 * bound by the preview step, and stopScan calls o() on the provider and shuts the executor down.
 */
package com.miterio.idexpert_c.model.util;

import android.content.Context;
import android.graphics.Matrix;
import android.util.Size;
import android.view.ScaleGestureDetector;

import androidx.camera.core.f_2;
import androidx.camera.core.s_2;
import androidx.camera.lifecycle.e_2;
import androidx.camera.view.PreviewView;

import c3.c_2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import l6.a_2;

import p5.g_2;
import p5.j_2;

import v.b0_2;
import v.g1_2;
import v.h_2;
import v.n_2;
import v.o;

import v8.b_2;
import v8.d_2;

public class CameraUtils {
    private Context context;
    private PreviewView previewView;
    private CameraInterface cameraInterface;
    /**
     * Replaced on each startScan call, and its completion listener reads the result back from this
     * same field.
     */
    private a_2<e_2> cameraProviderFuture;
    private e_2 cameraProvider;
    private o cameraSelector;
    private b_2 barcodeScanner;
    private h_2 camera;
    private ScaleGestureDetector scaleGestureDetector;
    private ExecutorService cameraExecutor;

    public interface CameraInterface {
        void onResponse(String barcode);
    }

    /**
     * Milliseconds of the last message actually emitted per tag; suppressed calls leave it
     * unchanged, so the one-second window counts from the last logged message.
     */
    private Map<String, Long> lastLogTimes = new HashMap<>();

    public CameraUtils(Context context, PreviewView previewView, CameraInterface cameraInterface) {
        this.context = context;
        this.previewView = previewView;
        this.cameraInterface = cameraInterface;
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // camera is only set in bindCameraView, so pinches before the provider future
                // resolves do nothing.
                if (camera != null) {
                    n_2 cameraInfo = camera.a();
                    float zoomRatio = ((g1_2) cameraInfo.l().e()).b() * detector.getScaleFactor();
                    float maxZoomRatio = ((g1_2) cameraInfo.l().e()).a();
                    float minZoomRatio = ((g1_2) cameraInfo.l().e()).d();
                    // Clamp the pinch-scaled zoom ratio to the camera's supported range
                    camera.d().e(Math.max(minZoomRatio, Math.min(zoomRatio, maxZoomRatio)));
                }
                return true;
            }
        });
        // Returns true for every event, so previewView consumes all touches and each one reaches
        // the pinch detector.
        previewView.setOnTouchListener((view, motionEvent) -> {
            scaleGestureDetector.onTouchEvent(motionEvent);
            return true;
        });

    }

    private void Log(String TAG, String message) {
        long now = System.currentTimeMillis();
        long last = lastLogTimes.getOrDefault(TAG, 0L);
        // With a tag last logged at 5000, a call at 5600 is dropped and one at 6000 is logged,
        // since a gap of exactly 1000 is not below 1000.
        if (now - last < 1000) {
            return;
        }
        c_2.c().e(null, 1, message);
        lastLogTimes.put(TAG, now);
    }

    //繫結分析使用案例
    private void bindAnalyseUseCase(e_2 provider) {
        barcodeScanner = d_2.a();
        f_2 analysisUseCase = new f_2.c_2().c();
        // A new executor is created on each bind, and stopScan shuts down only the one currently
        // held in this field.
        cameraExecutor = Executors.newSingleThreadExecutor();
        analysisUseCase.l0(cameraExecutor, new f_2.a_2() {
            @Override
            public void analyze(androidx.camera.core.o image) {
                processImageProxy(barcodeScanner, image);
            }

            @Override
            public void updateTransform(Matrix matrix) {
                b0_2.c(this, matrix);
            }

            @Override
            public Size getDefaultTargetResolution() {
                return b0_2.a(this);
            }

            @Override
            public int getTargetCoordinateSystem() {
                return b0_2.b(this);
            }
        });
        // The value returned by this bind is discarded; only the preview bind's result is kept in
        // camera for zooming.
        provider.e(
                (androidx.lifecycle.n_2) context,
                cameraSelector,
                analysisUseCase
        );

    }

    //繫結預覽
    private void bindCameraView(e_2 provider) {
        s_2 preview = new s_2.a_2().c();
        // 選擇後置鏡頭作為默認鏡頭
        cameraSelector = new o.a_2().d(1).b();
        preview.g0(previewView.getSurfaceProvider());
        camera = provider.e(((androidx.lifecycle.n_2) context), cameraSelector, preview);
    }

    //解析條碼
    private void processImageProxy(b_2 scanner, androidx.camera.core.o imageProxy) {
        scanner.C(x8.a_2.a(imageProxy.Z(), imageProxy.y().d())).h(new g_2<List<v8.a_2>>() {
            @Override
            public void onSuccess(List<v8.a_2> barcodes) {
                // Only the first barcode in the list is reported; an empty list reports nothing.
                if(barcodes.size() > 0) {
                    String rawValue = barcodes.get(0).b();
                    cameraInterface.onResponse(rawValue);
                }
            }
        }).f(new p5.f_2() {
            @Override
            public void onFailure(Exception e) {
                Log("onFailure","processImageProxy.onFailure: " + e.getLocalizedMessage());
            }
        }).d(new p5.e_2() {
            @Override
            public void onComplete(j_2<List<v8.a_2>> barcodes) {
                // Closing in onComplete rather than onSuccess releases the frame whichever of the
                // success or failure listeners ran.
                imageProxy.close();
            }
        });
    }

    public void startScan() {
        cameraProviderFuture = e_2.g(context);
        cameraProviderFuture.a(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                //綁定預覽
                bindCameraView(cameraProvider);
                // Must follow bindCameraView, because it reads the cameraSelector that
                // bindCameraView sets.
                bindAnalyseUseCase(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                // Errors here are logged directly and are not throttled like those passed to Log.
                c_2.c().e(null,1,e.getLocalizedMessage());
            }
        }, androidx.core.content.a_2.h(context));
    }

    public void stopScan() {
        // The null checks let stopScan run before startScan or more than once; clearing
        // cameraExecutor makes a second call skip the shutdown.
        if (cameraProvider != null) {
            cameraProvider.o();
        }
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
            cameraExecutor = null;
        }
    }
}
